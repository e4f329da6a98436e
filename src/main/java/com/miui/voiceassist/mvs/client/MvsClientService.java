/*
 * Connects the app to the assistant's remote MvsService over the IMvsTransition binder and relays
 * traffic between that service and MvsClientManager. onCreate takes the manager's callback and
 * starts a trigger. onStartCommand then starts and binds the remote service, using a fresh UUID
 * token on an active start or the token carried by an ACTION_REGISTER_MVS intent. Once connected,
 * MSG_REGISTER sends that token along with a local MvsTransition stub, which the remote side later
 * calls to ask for speech results, query hints and context. Those requests go to the manager
 * through the trigger and are waited on for up to 1000 ms each; mServiceSyncer guards the remote
 * binder and mActSyncer guards the trigger.
 */
package com.miui.voiceassist.mvs.client;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.miui.voiceassist.mvs.common.AsyncCallbackTrigger;
import com.miui.voiceassist.mvs.common.IMvsTransition;
import com.miui.voiceassist.mvs.common.MvsError;
import com.miui.voiceassist.mvs.common.MvsMsg;
import com.miui.voiceassist.mvs.common.MvsResult;
import com.miui.voiceassist.mvs.common.MvsSpeechResult;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MvsClientService extends Service {
    private static final String TAG = "MvsClientService xiaoming";

    /**
     * Sent as the version field of every MvsMsg built in this class.
     */
    private static final int MVS_VERSION = 1;
	
	public static final String ACTION_MI_VOICE_SERVICE = "com.miui.voiceassist.mvs.client.ACTION_MI_VOICE_SERVICE";

	/**
	 * An intent with this action comes from the other side and carries EXTRA_REGISTER_TOKEN. An
	 * intent with any other action, or none, takes the active-start path.
	 */
	public static final String ACTION_REGISTER_MVS = "com.miui.voiceassist.mvs.client.ACTION_RESGISTER_MVS";

	// Package name of the client that sends msgs to the mvs service.
	public static final String EXTRA_PKG = "com.miui.voiceassist.mvs.client.EXTRA_PKG";
	/**
	 * Key for the registration token in both directions: it is read from incoming register intents
	 * and written by bindMvs on an active start.
	 */
	public static final String EXTRA_REGISTER_TOKEN = "EXTRA_REGISTER_TOKEN";
	
	public interface MvsClientCallback {
		public void onServiceCreated(MvsClientService service);		
		public void onServiceDestroyed(MvsClientService service);
		public void onServiceReady();//对mService赋值完成之后，需要通知上层准备好了
		public void onError(int code, String msg);		
		public MvsResult onSpeechResult(MvsSpeechResult result);		
		public MvsResult onGetQueryHints();		
		public JSONObject onGetContext();
		
	}
    /**
     * Created in onCreate and stopped only at the end of the destroyed notification. Every call
     * into the manager's callback is queued through it.
     */
    private AsyncCallbackTrigger mAsyncCallbackTrigger;

    private Object mActSyncer = new Object();
    private MvsClientCallback mMvsClientCallback;	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The callback comes from the manager singleton, so every event this service raises
		// reaches that manager and no other listener.
		mMvsClientCallback = MvsClientManager.getInstance(this).mMvsClientCallback;
		
        synchronized (mActSyncer) {

            // The trigger must exist before notifyServiceCreated runs, because that method queues
            // its runnable on it.
            mAsyncCallbackTrigger = new AsyncCallbackTrigger(TAG);
            mAsyncCallbackTrigger.startThread();

        }
		
		notifyServiceCreated();
	}

    @Override
	public void onDestroy() {
		super.onDestroy();

        Log.e(TAG, "onDestroy");
		
		// Unbinding happens before notifyServiceDestroyed, so MSG_UNREGISTER is sent while
		// mService is still set.
		unbindMvs();

        mClient = null;
        // This reaches MvsClientManager.unregister, which clears the manager's reference to this
        // service and its callback.
        notifyServiceDestroyed();
	}

    /**
     * Set either from the incoming register intent or by bindMvs, then read once by
     * registerMvsServiceCallback, which clears it.
     */
    private String mRegToken;
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {

        if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_REGISTER_MVS.equals(action)) {
                // A connection already exists, so a second register intent is ignored and the
                // current binding and token stay in place.
                if (mService == null) {
                    mRegToken = intent.getStringExtra(EXTRA_REGISTER_TOKEN);

                    Log.e("xiaoming", "mRegToken received = " + (mRegToken != null));
                    bindMvs(false);
                }
                else {
                    Log.e(TAG, "");
                }

            }
            else {
                // The manager's register sends no action, so it lands here, and it binds only when
                // no connection exists yet.
                if (mService == null) {
                    bindMvs(true);
                }
            }
        } 
		
		// If the system kills this service it is not restarted, so the app must call register
		// again to reconnect.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Nothing binds to this service locally; the manager reaches it through onServiceCreated
		// instead.
		return null;
	}

	/**
	 * On an active start the intent carries ACTION_MI_VOICE_SERVICE and a new random UUID token;
	 * otherwise the token from the register intent is kept. Either way the token is sent later in
	 * MSG_REGISTER.
	 */
	private void bindMvs(boolean isActiveStart) {

        Intent intent = new Intent();
        intent.setClassName("com.miui.voiceassist", "com.miui.voiceassist.mvs.server.MvsService");
        intent.putExtra(EXTRA_PKG, getPackageName());

        if (isActiveStart) {
            intent.setAction(ACTION_MI_VOICE_SERVICE);
            mRegToken = UUID.randomUUID().toString();
            Log.e("xiaoming", "bindMvs mRegToken generated");
            intent.putExtra(EXTRA_REGISTER_TOKEN, mRegToken);
        }
        else {
            intent.setClassName("com.miui.voiceassist", "com.miui.voiceassist.mvs.server.MvsService");
        }

		// The remote service is both started and bound, so it is not tied only to this binding.
		startService(intent);

		// When bindService returns false, the app gets ERRCODE_REMOTE through onError. When it
		// succeeds, the connection arrives later in onServiceConnected.
		if (!bindService(intent, mMvsConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "bind failed");
            notifyError(MvsError.ERRCODE_REMOTE);
		}
	}
	
	private void unbindMvs() {
		synchronized (mServiceSyncer) {
			// MSG_UNREGISTER has to go out before mService is cleared, because sendMsgToMvsServer
			// sends nothing once mService is null.
			if (mService != null) {
				unregisterMvsServiceCallback();
				unbindService(mMvsConnection);
				mService = null;
			}
		}
	}

    /**
     * Written on a binder thread by the MSG_MVSSPEECHRESULT case and read by sendMvsResult. Only
     * the latest waiting token is kept: two RESULT_WAITING answers in a row leave only the second
     * token.
     */
    private String mLastWaitingToken;
	/**
	 * Sends a late result under the token saved for MSG_MVSSPEECHRESULT, then clears it. A second
	 * call therefore goes out with a null token.
	 */
	MvsMsg sendMvsResult(MvsResult mvsResult) {
		
		Bundle extra = new Bundle();
		// The result travels twice: as JSON text in the message body and as Bundle extras added by
		// appendBundle.
		mvsResult.appendBundle(extra);
		MvsMsg msg = new MvsMsg(MvsMsg.MSG_MVSRESULT, MVS_VERSION, getPackageName(),
				mLastWaitingToken, mvsResult.toJson().toString(), extra);
        MvsMsg ret = sendMsgToMvsServer(msg);

        mLastWaitingToken = null;

		return ret;
	}
	
	private MvsMsg sendMsgToMvsServer(MvsMsg msg) {
		MvsMsg ret = null;
		
		// The lock stays held during the remote call, so unbindMvs and onServiceConnected wait for
		// an in-flight message to finish. A RemoteException also returns null, the same as having
		// no connection.
		synchronized (mServiceSyncer) {
			// Null before the assistant is connected and after it disconnected: nothing is sent.
			if (mService == null) {
				return null;
			}
			try {
				// mClient goes with every message so the remote side has a binder to call back
				// into MvsTransition.
				ret = mService.transition(mClient, msg);
			} catch (RemoteException e) {
                Log.e(TAG, e.toString(), e);
			}
		}
		
		return ret;
	}

	/**
	 * Runs on the main thread from onServiceConnected. The reply MSG_REGISTER_ACK means the
	 * registration was accepted, and only then does the manager hear onServiceReady. The token is
	 * single use and cleared whatever the outcome.
	 */
	private void registerMvsServiceCallback() {

        // The stub is created before MSG_REGISTER so the registration carries it as the callback
        // binder.
        mClient = new MvsTransition();

        Log.e("xiaoming", "registerMvsServiceCallback mRegToken present = " + (mRegToken != null));
        MvsMsg msg = new MvsMsg(MvsMsg.MSG_REGISTER, MVS_VERSION, getPackageName(), mRegToken, null,
                null);
        MvsMsg result = sendMsgToMvsServer(msg);

        mRegToken = null;

		if (result != null) {
            if (result.getWhat() == MvsMsg.MSG_REGISTER_ACK) {
				notifyServiceReady();
            }
            else {
                Log.e(TAG, "error, register failed");
                notifyError(MvsError.ERRCODE_ILLEGAL_REGISTER);
            }
		}
        else {
            Log.e(TAG, "result is null error, register failed, remote failed");
            notifyError(MvsError.ERRCODE_REMOTE);
        }
	}
	
	/**
	 * MSG_UNREGISTER deregisters the client, and MSG_UNREGISTER_ACK acknowledges it. A null reply is
	 * treated as success because the remote side is already gone.
	 */
	private void unregisterMvsServiceCallback() {        
		
        MvsMsg msg = new MvsMsg(MvsMsg.MSG_UNREGISTER, MVS_VERSION, getPackageName(), null, null,
                null);
		MvsMsg result = sendMsgToMvsServer(msg);

		if (result != null) {
            if (result.getWhat() == MvsMsg.MSG_UNREGISTER_ACK) {
                Log.v(TAG, "unreigsterMvsServiceCallback suc");
            }
            else {
                Log.e(TAG, "unreigsterMvsServiceCallback failed");
            }
		}
        else {
            Log.v(TAG, "unreigsterMvsServiceCallback suc, remote died");
        }

        mClient = null;

	}

	private Object mServiceSyncer = new Object();
	
	/**
	 * onServiceConnected runs on the main thread and registers right away, so the remote side
	 * receives MSG_REGISTER before it has any reason to call back.
	 */
	private ServiceConnection mMvsConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder localService) {

            Log.d(TAG, "onServiceConnected");
            synchronized (mServiceSyncer) {
                mService = IMvsTransition.Stub.asInterface(localService);
            }
			
			registerMvsServiceCallback();
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected");

            // The manager is not told here. The app sees the loss only when sendResult returns
            // null, and a later start intent binds again because mService is null.
            mService = null;

            mClient = null;
        }
    };

	private IMvsTransition mService;

    /**
     * Volatile because it is written on the main thread and read on binder and app threads.
     */
    private volatile IMvsTransition mClient;
	
	/**
	 * Calls arrive on binder threads. Each handled case replies under the request's own token so
	 * the remote side can match the answer; any other message type gets a null reply.
	 */
	private class MvsTransition extends IMvsTransition.Stub {

		@Override
		public MvsMsg transition(IMvsTransition cb, MvsMsg obj) throws RemoteException {
			MvsMsg ret = null;
			
			switch(obj.getWhat()) {
			
			case MvsMsg.MSG_MVSSPEECHRESULT: {
				
				MvsSpeechResult sr = null;
				JSONObject jMsg = null;
				
				try {
					// If the JSON cannot be parsed, sr stays null and the reply is null.
					jMsg = new JSONObject(obj.getMsg());
					sr = new MvsSpeechResult(jMsg);
				} catch (JSONException e) {
                    Log.e(TAG, e.toString(), e);
				}
				
				if (sr != null) {
					MvsResult mvsResult = notifySpeechResult(sr);
					if (mvsResult == null) {
						// A null answer from the app, or no answer within 1000 ms, is sent as
						// RESULT_UNHANDLE.
						mvsResult = new MvsResult(MvsResult.RESULT_UNHANDLE, null, null);
					}

                    // RESULT_WAITING marks an answer that will come later. The request token is
                    // kept so that a later sendMvsResult can reply under the same token.
                    if (mvsResult.getResultCode() == MvsResult.RESULT_WAITING) {
                        mLastWaitingToken = obj.getMsgToken();
                    }

                    Bundle extra = new Bundle();
                    mvsResult.appendBundle(extra);
                    ret = new MvsMsg(MvsMsg.MSG_MVSRESULT, MVS_VERSION, getPackageName(),
                            obj.getMsgToken(), mvsResult.toJson().toString(), extra);
				}
				
				break;
			}
			
			case MvsMsg.MSG_MVS_QUERYHINTS: {                
                                
                MvsResult mvsResult = notifyGetQueryHints();
                // No answer in time is sent as an unhandled result, as for MSG_MVSSPEECHRESULT.
                if (mvsResult == null) {
                    mvsResult = new MvsResult(MvsResult.RESULT_UNHANDLE, null, null);
                }

                Bundle extra = new Bundle();
                mvsResult.appendBundle(extra);
                ret = new MvsMsg(MvsMsg.MSG_MVSRESULT, MVS_VERSION, getPackageName(),
                        obj.getMsgToken(), mvsResult.toJson().toString(), extra);
				
				break;
			}
			
			case MvsMsg.MSG_MVS_CONTEXT: {                

                JSONObject jContext = notifyGetContext();
                
                // A context query is answered with MSG_MVS_CONTEXT_ACK, and an empty object is sent
                // instead of null.
                if (jContext == null) {
                    jContext = new JSONObject();
                }
                ret = new MvsMsg(MvsMsg.MSG_MVS_CONTEXT_ACK, MVS_VERSION, getPackageName(),
                        obj.getMsgToken(), jContext.toString(), null);
				
				break;
			}
			}
			
			return ret;
		}
	}
    
    /**
     * Each notify method wraps its callback in a runnable on the trigger, so calls into the
     * manager never run on the caller's thread.
     */
    private void notifyServiceCreated() {

        Log.e(TAG, "notifyServiceCreate");
		
        synchronized (mActSyncer) {
            if (mActSyncer != null) {                                
                mAsyncCallbackTrigger.trig(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (mMvsClientCallback != null) {
                            mMvsClientCallback.onServiceCreated(MvsClientService.this);
                        }
                    }
                });
            }
        }
    }

    private void notifyServiceDestroyed() {

        synchronized (mActSyncer) {
            if (mActSyncer != null) {                                
                mAsyncCallbackTrigger.trig(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (mMvsClientCallback != null) {
                            mMvsClientCallback.onServiceDestroyed(MvsClientService.this);
                        }

                        // The trigger is stopped from inside its own last runnable, after
                        // onServiceDestroyed, so the destroyed event is delivered before shutdown.
                        synchronized (mActSyncer) {
                            if (mAsyncCallbackTrigger != null) {
                                mAsyncCallbackTrigger.stopThread();
                                mAsyncCallbackTrigger = null;
                            }                        
                        }
                    }
                });
            }
        }
    }

    private void notifyServiceReady() {

        synchronized (mActSyncer) {
            if (mActSyncer != null) {                                
                mAsyncCallbackTrigger.trig(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (mMvsClientCallback != null) {
                            mMvsClientCallback.onServiceReady();
                        }                        
                    }
                });
            }
        }
    }

    private void notifyError(final int errCode) {

        synchronized (mActSyncer) {
            if (mActSyncer != null) {                                
                mAsyncCallbackTrigger.trig(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (mMvsClientCallback != null) {
                            // MvsError.codeToStr supplies the text that goes with the error code.
                            mMvsClientCallback.onError(errCode, MvsError.codeToStr(errCode));
                        }
                    }
                });
            }
        }
    }

    /**
     * Blocks the binder thread for up to 1000 ms waiting for the app's answer. If the callback is
     * null or slow, null is returned and the MSG_MVSSPEECHRESULT case answers with RESULT_UNHANDLE.
     */
    private MvsResult notifySpeechResult(final MvsSpeechResult sr) {
        // A local mutable holder lets the anonymous runnable pass its result back, and the same
        // object serves as the monitor for wait and notify.
        class ResultHolder {
            MvsResult result;
        }
        final ResultHolder r = new ResultHolder();
        synchronized (mActSyncer) {
            if (mActSyncer != null) {                                
                mAsyncCallbackTrigger.trig(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (mMvsClientCallback != null) {
                            r.result = mMvsClientCallback.onSpeechResult(sr);
                            synchronized (r) {
                                r.notify();
                            }
                        }
                    }
                });

                // mActSyncer stays held through this wait, so notifications from other threads
                // queue behind it. The result is checked first because a callback that already
                // finished has already sent its notify. For example, a callback that answers in 50
                // ms ends the wait at about 50 ms, while one that takes 1500 ms is dropped and
                // null is returned at 1000 ms.
                synchronized (r) {
                    if (r.result == null) {
                        try {
                            r.wait(1000);
                        } 
                        catch (InterruptedException e) {
                            Log.e(TAG, e.toString(), e);
                        }
                    }
                }

            }
        }
        
        return r.result;
    }

    /**
     * Uses the same queue-and-wait pattern as notifySpeechResult, with the same 1000 ms limit; on
     * timeout the MSG_MVS_QUERYHINTS case sends RESULT_UNHANDLE.
     */
    private MvsResult notifyGetQueryHints() {
        class ResultHolder {
            MvsResult result;
        }
        final ResultHolder r = new ResultHolder();
        synchronized (mActSyncer) {
            if (mActSyncer != null) {                                
                mAsyncCallbackTrigger.trig(new Runnable() {
                    
                    @Override
                    public void run() {
                        r.result = mMvsClientCallback.onGetQueryHints();
                        synchronized (r) {
                            r.notify();
                        }
                    }
                });

                synchronized (r) {
                    if (r.result == null) {
                        try {
                            r.wait(1000);
                        } 
                        catch (InterruptedException e) {
                            Log.e(TAG, e.toString(), e);
                        }
                    }
                }
            }
        }
        
        return r.result;
    }

    /**
     * Uses the same pattern for context queries. The manager's onGetContext builds a fixed object
     * without waiting on the app.
     */
    private JSONObject notifyGetContext() {
        class ResultHolder {
            JSONObject result;
        }
        final ResultHolder r = new ResultHolder();
        synchronized (mActSyncer) {
            if (mActSyncer != null) {                                
                mAsyncCallbackTrigger.trig(new Runnable() {
                    
                    @Override
                    public void run() {
                        r.result = mMvsClientCallback.onGetContext();
                        synchronized (r) {
                            r.notify();
                        }
                    }
                });

                synchronized (r) {
                    if (r.result == null) {
                        try {
                            r.wait(1000);
                        } 
                        catch (InterruptedException e) {
                            Log.e(TAG, e.toString(), e);
                        }
                    }
                }
            }
        }
        
        // Null after a timeout; the MSG_MVS_CONTEXT case then sends an empty JSON object instead.
        return r.result;
    }
}
