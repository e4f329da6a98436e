/*
 * Lets the app talk to the voice assistant through one shared manager per process. register starts
 * MvsClientService in the app's own package. That service gets this manager's mMvsClientCallback
 * in onCreate and reports back through it: onServiceCreated stores the service for sendResult,
 * ready and error events go to the app's MvsCallback on the manager's trigger, and speech results
 * and query hints go straight to the app's callback. The app should set its callback before
 * calling register, because unregister clears it and events arriving with no callback are dropped.
 */
package com.miui.voiceassist.mvs.client;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.miui.voiceassist.mvs.common.AsyncCallbackTrigger;
import com.miui.voiceassist.mvs.common.MvsMsg;
import com.miui.voiceassist.mvs.common.MvsResult;
import com.miui.voiceassist.mvs.common.MvsSpeechResult;

import org.json.JSONException;
import org.json.JSONObject;

public class MvsClientManager {
    private static final String TAG = "MvsManager xiaoming";
	/**
	 * Created on the first getInstance call, under the class lock, and kept for the life of the
	 * process.
	 */
	private static MvsClientManager sInstance = null;
	
	public interface MvsCallback {		
		public void onInited();				
		public void onError(int code, String msg);		
		public MvsResult onSpeechResult(MvsSpeechResult result);
		public MvsResult onGetQueryHints();
	}

	private Context mContext;
	private MvsCallback mMvsCallback;
	/**
	 * Guards mMvsCallback for the queued ready and error notifications, while mSyncer guards the
	 * trigger and mService.
	 */
	private Object mCbSyncer = new Object();
	private AsyncCallbackTrigger mAsyncCallbackTrigger;
	private Object mSyncer = new Object();
	private MvsClientService mService;
	
	private MvsClientManager(Context context) {
		// The application context is kept so that the long-lived singleton does not hold on to
		// whichever component called getInstance first.
		mContext = context.getApplicationContext();
	}

	/**
	 * Only the first call's context is used; later calls ignore their argument and return the
	 * existing manager.
	 */
	public static MvsClientManager getInstance(Context context) {
		synchronized(MvsClientManager.class) {
			if (sInstance == null) {
				sInstance = new MvsClientManager(context);
			}
			
			return sInstance;
		}
	}
	
	/**
	 * May be called before or after register, but unregister sets the callback back to null, so it
	 * must be set again after the next register.
	 */
	public void setMvsCallback(MvsCallback callback) {
		synchronized (mCbSyncer) {
			mMvsCallback = callback;
		}
	}

	/**
	 * mService is null until onServiceCreated has run, and again after unregister; nothing is sent
	 * then and null is returned, as when the assistant isn't connected.
	 */
	public MvsMsg sendResult(MvsResult mvsResult) {
		// The field is read once into a local, so an unregister on another thread cannot set it to
		// null between the check and the call.
		MvsClientService service = mService;
		return (service == null) ? null : service.sendMvsResult(mvsResult);
	}
	
	/**
	 * A new trigger thread is created on every call, and the previous one is stopped. The service
	 * then reports itself back through onServiceCreated.
	 */
	public void register() {

        Log.e(TAG, "register");
        
		synchronized(mSyncer) {
			if (mAsyncCallbackTrigger != null) {
				mAsyncCallbackTrigger.stopThread();
			}
			mAsyncCallbackTrigger = new AsyncCallbackTrigger(TAG);
			mAsyncCallbackTrigger.startThread();
			Intent service = new Intent();
			// This intent has no action, so MvsClientService.onStartCommand takes its active-start
			// path and calls bindMvs(true) if it is not already connected.
			service.setClassName(mContext.getPackageName(), "com.miui.voiceassist.mvs.client.MvsClientService");
			mContext.startService(service);
		}
	}
	
	/**
	 * Runs both when the app calls it and from onServiceDestroyed. The trigger is set to null
	 * first, so ready or error events that come later find no trigger and are dropped.
	 */
	public void unregister() {
		synchronized(mSyncer) {
			if (mAsyncCallbackTrigger != null) {
				mAsyncCallbackTrigger.stopThread();
				mAsyncCallbackTrigger = null;
			}
			// Null when the service's own onDestroy leads here after the app's unregister.
			if (mService != null) {
				mService.stopSelf();
			}
			mMvsCallback = null;
			mService = null;
		}
	}

    /**
     * The event is handed to the manager's trigger instead of running on the caller's thread, so
     * the app's onInited does not run inside the service's own callback chain.
     */
    private void notifyMvsInited() {
        synchronized (mSyncer) {
            if (mAsyncCallbackTrigger != null) {                                
                mAsyncCallbackTrigger.trig(new Runnable() {
                    
                    @Override
                    public void run() {
                        // mCbSyncer stays held while onInited runs, so a concurrent setMvsCallback
                        // waits until the app's handler returns.
                        synchronized (mCbSyncer) {
                            if (mMvsCallback != null) {
                                mMvsCallback.onInited();
                            }
                        }
                    }
                });
            }
        }
    }
	
	private void notifyMvsError(final int errCode, final String errStr) {
        synchronized (mSyncer) {
            if (mAsyncCallbackTrigger != null) {                                
                mAsyncCallbackTrigger.trig(new Runnable() {
                    
                    @Override
                    public void run() {
                        synchronized (mCbSyncer) {
                            if (mMvsCallback != null) {
                                mMvsCallback.onError(errCode, errStr);
                            }
                        }
                    }
                });
            }
        }
    }
	
	/**
	 * This field is package-visible so that MvsClientService can fetch it through getInstance in
	 * its onCreate.
	 */
	MvsClientService.MvsClientCallback mMvsClientCallback = new MvsClientService.MvsClientCallback() {
		
		@Override
		public void onServiceCreated(MvsClientService service) {
			synchronized(mSyncer) {
				mService = service;
			}
		}
		
		@Override
		public void onServiceDestroyed(MvsClientService service) {
			unregister();
		}
		
		@Override
		public void onServiceReady() {
			notifyMvsInited();
		}
		
		@Override
		public void onError(int code, String msg) {
			notifyMvsError(code, msg);
		}
		
		@Override
		public MvsResult onSpeechResult(MvsSpeechResult sr) {
			// This runs on the thread that called in, and the app's return value goes straight
			// back to the service, which waits for it.
			MvsCallback callback = mMvsCallback;
			if (callback != null) {
				return callback.onSpeechResult(sr);
			}
			
			return null;
		}
		
		@Override
		public MvsResult onGetQueryHints() {

            Log.e(TAG, "onGetQueryHints");
			MvsCallback callback = mMvsCallback;
			if (callback != null) {
				return callback.onGetQueryHints();
			}
			
			return null;
		}
		
		@Override
		public JSONObject onGetContext() {
			// The app's callback is not consulted here: the reply is a fixed object with the
			// single key "my_context".
			JSONObject jCxt = new JSONObject();
			try {
				jCxt.put("my_context", "这里是上下文信息");
			} catch(JSONException e) {
                Log.e(TAG, e.toString(), e);
			}
			return jCxt;
		}
	};
}
