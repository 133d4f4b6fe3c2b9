/*
 * Keeps video-on-demand downloads running in a background service. On creation it resumes
 * unfinished tasks in the VodDownLoader, then reacts to in-app broadcasts that add, delete, start
 * or stop downloads. Downloader callbacks write each task's new status, and on finish its local
 * path, to the database through DatabaseUtil. After each command and each callback, notifyData
 * copies the downloader's whole task list into VodDownEntity objects and broadcasts it, so
 * listeners get the full list rather than a change. The downloader is created in onCreate and
 * released in onDestroy, and the receiver and callbacks use it between those two points.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener {
    private static final String TAG = "DownloadService";
    
    /**
     * Passed as the duration argument of each Toast shown by download.
     */
    private static final int DURTIME = 2000;
    
    private LiveReceiver receiver;
    
    private VodDownLoader mVodDownLoader;
    
    /**
     * Set in onDLPrepare to the id of the task being prepared.
     */
    private String currentVodId;
    
    private IntentFilter filter;
    
    /**
     * Static, so it is shared by every instance of this service in the process; each broadcast
     * from notifyData takes the next value.
     */
    private static int index = 0;
    
	private DatabaseUtil baseUtil;
	
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        baseUtil=new DatabaseUtil(this);
        
        ChatResource.initChatResource(this);

        // The service registers itself as the listener, so the onDL* callbacks below receive
        // events for every task the downloader runs.
        mVodDownLoader = VodDownLoader.instance(this, this, null);
        
        mVodDownLoader.setAutoDownloadNext(true);
        
        //把列表里的任务都继续下载
        List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
        // Restarts only tasks whose status is START, BEGIN, WAIT or DENY; finished, stopped and
        // failed tasks stay as they are.
        for(int i = 0 ; i < downloadList.size() ; i++){
        	if(downloadList.get(i).getnStatus() == VodDownLoadStatus.START.getStatus() 
        			|| downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus()
        			|| downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus()
        			|| downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus()
        			)
        		mVodDownLoader.download(downloadList.get(i).getDownLoadId());
        }
        
        receiver = new LiveReceiver();
        filter = new IntentFilter();
        filter.addAction("com.solvito.WNKzikao.tiku.live.vod.add");
        filter.addAction("com.solvito.WNKzikao.tiku.live.vod.delete");
        filter.addAction("com.solvito.WNKzikao.tiku.live.vod.begin");
        filter.addAction("com.solvito.WNKzikao.tiku.live.vod.stop");
        filter.addAction("com.solvito.WNKzikao.tiku.live.vod.notifylist.service");
        
        // From Android 13 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, and older versions take no
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * Maps each action to one downloader call followed by a notifyData broadcast; the tag passed
     * differs per action but only tag 5 changes what notifyData does.
     */
    protected class LiveReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v("LiveLoad", "action: " + action);
            if("com.solvito.WNKzikao.tiku.live.vod.add".equals(action)){
                // Goes through download() so that rejected requests show a toast, unlike the begin
                // action below.
                download(intent.getStringExtra("vodId"));
            } else if("com.solvito.WNKzikao.tiku.live.vod.delete".equals(action)){
                // Takes a list of download ids under "vodlist", so several tasks can be removed at
                // once.
                mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
                notifyData(1);
            } else if("com.solvito.WNKzikao.tiku.live.vod.begin".equals(action)){
            	// Calls the downloader directly, so its return code is not checked or shown.
            	mVodDownLoader.download(intent.getStringExtra("vodId"));
            	notifyData(2);
            } else if("com.solvito.WNKzikao.tiku.live.vod.stop".equals(action)){
            	mVodDownLoader.stop(intent.getStringExtra("vodId"));
            	notifyData(3);
            } else if("com.solvito.WNKzikao.tiku.live.vod.notifylist.service".equals(action)){
            	// Sends only a fresh copy of the list without changing any task.
            	notifyData(4);
            }
        }
        
    }
    
    @Override
    public void onDLFinish(String downLoadId, String localPath) {
    	// Stores the FINISH status as a string of its numeric value, together with the local file
    	// path, before broadcasting.
    	LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
    	vodBean.status = "" + VodDownLoadStatus.FINISH.getStatus();
    	vodBean.localPath = localPath;
    	baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(5);
		Log.v("LiveLoad", "vodBean.status -- "+ vodBean.status +", localPath= "+ localPath);
    }

    @Override
    public void onDLPosition(String downLoadId, int percent) {
    	// Sends the whole list again on each progress event; the percent argument is not used
    	// here.
    	notifyData(6);
    }

    @Override
    public void onDLPrepare(String downLoadId) {
        GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
        currentVodId = downLoadId;
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
    	// Writes the fixed string "100" rather than a value taken from VodDownLoadStatus.
    	vodBean.status = "100";
    	baseUtil.UpdateVodId(vodBean, downLoadId);
    	notifyData(7);
    }

    @Override
    public void onDLStart(String downLoadId) {
    	GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
    	LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
    	vodBean.status = "" + VodDownLoadStatus.START.getStatus();
    	baseUtil.UpdateVodId(vodBean, downLoadId);
    	notifyData(8);
    }

    @Override
    public void onDLStop(String downLoadId) {
    	LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
    	// Updates the row and broadcasts only when the stored status is not empty; otherwise the
    	// stop event is ignored.
    	if(!"".equals(vodBean.status)){
    		vodBean.status = "" + VodDownLoadStatus.STOP.getStatus();
    		baseUtil.UpdateVodId(vodBean, downLoadId);
    		notifyData(9);
    	}
    }

    @Override
    public void onDLError(String downLoadId, int errorCode) {
    	LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
    	// Only the FAILED status is stored; errorCode is not kept.
    	vodBean.status = "" + VodDownLoadStatus.FAILED.getStatus();
    	baseUtil.UpdateVodId(vodBean, downLoadId);
    	notifyData(10);
    }

    @Override
    public void onDestroy() {
    	// The receiver is unregistered before the downloader is released and cleared, so no later
    	// broadcast reaches a null downloader.
    	unregisterReceiver(receiver);
    	mVodDownLoader.release();
        mVodDownLoader = null;
        super.onDestroy();
    }

    private void download(String vodId) {
        // Auto-download of the next task is switched on again before each added task.
        mVodDownLoader.setAutoDownloadNext(true);
        
        // Holds the service's monitor while the task is queued and its return code is turned into
        // a toast.
        synchronized (this) {
            int ret = mVodDownLoader.download(vodId);
            
            // Return codes 1, 3, 4, 5 and 6 each show their own message; any other code shows
            // nothing.
            switch (ret) {
                case 1:
                    Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
                    break;
                case 3:
                    Toast.makeText(this, "SD卡异常", DURTIME).show();
                    break;
                case 4:
                    Toast.makeText(this, "目标不存在", DURTIME).show();
                    break;
                case 5:
                    Toast.makeText(this, "传入参数为空", DURTIME).show();
                    break;
                case 6:
                    Toast.makeText(this, "下载地址为空", DURTIME).show();
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * The tag only adds logging of task names when it is 5; the broadcast is the same for every
     * tag.
     */
    private void notifyData(int tag) {
        List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
        List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
        
        if(tag == 5) {
        	Log.v("LiveLoad", "downloadList : "+ downloadList.size());
        	for(int i = 0 ; i < downloadList.size() ; i++){
        		Log.v("LiveLoadDownload", "downloadList : "+ downloadList.get(i).getNickName());
        	}
        }
        
        // Copies status, subject, percent, id and length of each task, in the downloader's list
        // order.
        for(int i = 0 ; i < downloadList.size() ; i++){
        	VodDownEntity entity = new VodDownEntity();
        	entity.getnStatus = downloadList.get(i).getnStatus();
        	entity.getVodSubject = downloadList.get(i).getVodSubject();
        	entity.getnPercent = downloadList.get(i).getnPercent();
        	entity.getDownloadId = downloadList.get(i).getDownLoadId();
        	entity.getnLength = downloadList.get(i).getnLength();
        	downlist.add(entity);
        }
        Intent intent = new Intent("com.solvito.WNKzikao.tiku.live.vod.notifyWTKlist");
        // ArrayList is Serializable, so the list travels as one extra under "vodentity".
        intent.putExtra("vodentity", (Serializable)downlist);
        // Post-increment, so the first broadcast carries 0, the next 1, and so on.
        intent.putExtra("index", index ++);
        sendBroadcast(intent);
    }

}
