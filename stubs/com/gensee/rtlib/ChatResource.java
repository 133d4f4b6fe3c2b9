/* Stand-in for the Gensee SDK (served by no registry here): these services use no chat, so this loads nothing. */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {
    public static void initChatResource(Context context) {
    }
}
