/*
 * Plays one audio source at a time in a background service, driven by in-app broadcasts (PLAY,
 * PAUSE, STOP, SEEKTO, PLAY_STOP_SERVICE) and answering with broadcasts of play state, buffered
 * percent and current position. A worker thread sends the position once a second while the player
 * is playing and otherwise waits on its own monitor; play, seekTo and onPrepared notify it when
 * playback starts. Paths with "http:" or "https:" are prepared asynchronously and started in
 * onPrepared, while other paths start at once. The receiver sets the path, the analy flag, the
 * duration and the start offset before calling play, which reads them together with onPrepared.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class MusicPlayService extends Service{

    private MediaPlayer  player;
    private InnerReceiver receiver;
    
    private Thread workThread;
    /**
     * Buffered percent of a stream: reset to 0 for each new source and updated by the buffering
     * listener; seekTo uses it to limit how far a seek may go.
     */
    private int currentPrecent = 0;
    private boolean needUpdate;
    private boolean isPause;
    /**
     * The worker loops while this is true; only onDestroy clears it.
     */
    private boolean isLooper;
    
    private String  currentPath = "";
    private int totalDuration = 0;
    /**
     * When true, the duration and start offset come from the PLAY intent instead of the player,
     * and playback begins at startMills.
     */
    private boolean isFromAnaly = false;
    
    private int startMills = 0;
    
    /**
     * With newMedia false and playback paused it resumes the current source; in every other case
     * it resets the player and loads currentPath from the start.
     */
    public void play(boolean newMedia){
    	if(isPause && !newMedia){
    		player.start();
    	}else{
            try {
            	player.reset();
            	
            	// Returns after the reset, so isPause and the worker notify below are skipped for
            	// an empty path.
            	if(currentPath.equals("")){
                	return;
                }
            	
            	currentPrecent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Paths containing "http:" or "https:" are prepared asynchronously and started in
				// onPrepared; other paths are prepared and started here.
				if(currentPath.contains("http:") || currentPath.contains("https:")){
					player.prepareAsync();
				}else{
					player.prepare();
					player.start();
				}
				
			
			} catch (Exception e) {
				e.printStackTrace();
				// A load failure is reported as playState 4, the same value the completion
				// listener sends.
				sendBroadcast(new Intent("com.solvito.WNKzikao.tiku.action.PLAY_STATE").putExtra("playState", 4));
			}
    	}
    	
    	isPause = false;

		// notify needs the workThread monitor, which is also the lock the worker waits on, so the
		// worker wakes and resumes progress updates.
		synchronized (workThread) {
			try {
	    		workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }
    
    /**
     * Does nothing when the player is not playing, so isPause is set only by a real pause.
     */
    public void pause(){
    	if(player.isPlaying()){
    		player.pause();
    		isPause = true;
    	}
    }
    
    public void stop(){
    	player.stop();
    	isPause = false;
    }
    
	/**
	 * Allows seeks only inside the buffered part of a stream. With totalDuration 200000 and 30
	 * percent buffered, limit is 60000, so 50000 is accepted and 70000 ignored; with isFromAnaly
	 * and startMills 10000, end is 210000 and limit 63000.
	 */
	public void seekTo(int time){
    	int limit = totalDuration * currentPrecent / 100;
    	
    	int end = totalDuration;
    	
    	if(isFromAnaly){
    		limit = (totalDuration + startMills) * currentPrecent / 100;
    		end = totalDuration + startMills;
    	}
    	
    	// Paths without "http" are treated as fully available, so any time below end is allowed.
    	if(!currentPath.contains("http")){
    		limit = end;
    	}
    	
    	if((time >= 0) && (time < end)&&(time<limit)){
    		player.seekTo(time);	
    		
    		// Seeking while paused also resumes playback and wakes the worker.
    		if(isPause){
    			player.start();
    			isPause = false;
    			
    			synchronized (workThread) {
    				try {
    		    		workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
    		}
    	}
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        isPause = false;
        
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// playState 4 marks the end of playback for listeners.
				Intent intent = new Intent("com.solvito.WNKzikao.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
	            sendBroadcast(intent);
				
			}
		});
        
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false makes MediaPlayer call the completion listener after an error,
				// so listeners also receive playState 4 in that case.
				return false;
			}
		});
        
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				// For analy playback the duration already came from the intent, so only the start
				// offset is applied here.
				if(isFromAnaly){
					player.seekTo(startMills);
				}else{
					totalDuration = player.getDuration();
				}
				player.start();
				
				synchronized (workThread) {
					try {
			    		workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
				
                Intent intent = new Intent("com.solvito.WNKzikao.tiku.action.PLAY_STATE");
                intent.putExtra("playState", 1);
                
                // The duration is sent only when it was read from the player.
                if(!isFromAnaly){
                	intent.putExtra("playduration", totalDuration);
                }
                sendBroadcast(intent);
			}
		});
        
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Kept for seekTo before being passed on as the secondary progress.
				currentPrecent = percent;
				Intent intent = new Intent("com.solvito.WNKzikao.tiku.action.CURRENT_MUSIC_CHANGED");
	            intent.putExtra("secondaryProgress", percent);
	            sendBroadcast(intent);
			}
		});
        
        needUpdate = true;
        isLooper = true;
        
        workThread = new Thread(){
            @Override
            public void run() {
                while(isLooper){
                	// Sends the position every 1000 ms until playback stops or needUpdate is
                	// cleared.
                	while(needUpdate && player.isPlaying()) {
                		Intent intent = new Intent("com.solvito.WNKzikao.tiku.action.PLAY_UPDATE_PROGRESS");
                        intent.putExtra("currentProgress", player.getCurrentPosition());
                        sendBroadcast(intent);
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                        	e.printStackTrace();
                        }
                    }
                    
		    		// Inside the anonymous Thread, this is workThread itself, so the wait uses the
		    		// same monitor that play, seekTo and onPrepared notify.
		    		synchronized (this) {
		    			try {
		    				// Checked again under notify's lock, so that no notify is lost.
		    				if(isLooper && !(needUpdate && player.isPlaying())) wait();
		    			} catch (InterruptedException e) {
		    				e.printStackTrace();
		    			}
	                }
                }
                
            }
        };
        
        workThread.start();

        
        receiver = new InnerReceiver();
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.solvito.WNKzikao.tiku.action.PAUSE");
        filter.addAction("com.solvito.WNKzikao.tiku.action.STOP");
        filter.addAction("com.solvito.WNKzikao.tiku.action.PLAY");
        filter.addAction("com.solvito.WNKzikao.tiku.action.SEEKTO");
        filter.addAction("com.solvito.WNKzikao.tiku.action.PLAY_STOP_SERVICE");
        
        filter.addAction("com.solvito.WNKzikao.tiku.action.ACTIVITY_STARTED");
        filter.addAction("com.solvito.WNKzikao.tiku.action.ACTIVITY_STOP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver,filter);  
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flags are cleared before the notify, so the woken worker leaves both loops instead
        // of waiting again.
        isLooper = false;
        needUpdate = false;
        isPause = false;
        synchronized (workThread) {
        	try {
	    		workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        // The worker ends before the player that it reads is released.
        workThread.interrupt();
        try {
        	// Waits for the worker to finish before player.release runs below.
        	workThread.join();
        } catch (InterruptedException e) {
        	e.printStackTrace();
        }
        
        player.release();
        unregisterReceiver(receiver); 
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    private class InnerReceiver extends BroadcastReceiver{
        
        @Override
        public void onReceive(Context context, Intent intent) {
        	
            String action = intent.getAction();

    		if("com.solvito.WNKzikao.tiku.action.PLAY".equals(action)){
    			boolean newMedia=intent.getBooleanExtra("newmedia", true);
    			// The player is reset before the new path and analy values are stored and play
    			// reloads it.
    			if(newMedia) player.reset();

    			if(newMedia){
    				currentPath = intent.getStringExtra("newmediapath");
    				isFromAnaly = intent.getBooleanExtra("fromanaly", false);
    				if(isFromAnaly){
    					// For analy playback the duration and start offset are read from the
    					// intent, with 0 when absent.
    					currentPath = intent.getStringExtra("newmediapath");
    					totalDuration = intent.getIntExtra("playduration", 0);
    					startMills = intent.getIntExtra("playstartmills", 0);
    				}
    			}
    			
                play(newMedia);
                
    		}else if("com.solvito.WNKzikao.tiku.action.PAUSE".equals(action)){
    			pause();
            }else if("com.solvito.WNKzikao.tiku.action.STOP".equals(action)) {
            	stop();
            }else if("com.solvito.WNKzikao.tiku.action.SEEKTO".equals(action)){
            	seekTo(intent.getIntExtra("currentProgress", 0));
            }else if("com.solvito.WNKzikao.tiku.action.PLAY_STOP_SERVICE".equals(action)){
            	// Stops the progress loop before stopSelf leads to onDestroy; nothing sets
            	// needUpdate back to true after this.
            	needUpdate = false;
                MusicPlayService.this.stopSelf();
            }
    		
        }
    }
}
