/* Stand-in for the Gensee SDK (served by no registry here): one entry of the download list. It has no
 * catalogue of recordings, so the subject is the id and the nick name is empty. */
package com.gensee.download;

public class VodDownLoadEntity {
    final String downLoadId;
    volatile int nStatus;
    volatile int nPercent;
    volatile int nLength;

    VodDownLoadEntity(String downLoadId) {
        this.downLoadId = downLoadId;
    }

    public String getDownLoadId() {
        return downLoadId;
    }

    public String getVodSubject() {
        return downLoadId;
    }

    public String getNickName() {
        return "";
    }

    public int getnStatus() {
        return nStatus;
    }

    public int getnPercent() {
        return nPercent;
    }

    public int getnLength() {
        return nLength;
    }
}
