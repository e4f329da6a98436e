package com.miui.voiceassist.mvs.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.miui.voiceassist.mvs.client.MvsClientService;
import com.miui.voiceassist.mvs.common.IMvsTransition;
import com.miui.voiceassist.mvs.common.MvsMsg;
import com.miui.voiceassist.mvs.common.MvsSpeechResult;
import com.xiaomi.ai.SpeechResult;

import java.util.UUID;

/**
 * Stand-in for the voice assistant's MvsService, the other app that MvsClientService binds and
 * that can't be had here. Its binder answers the library's messages as the assistant does, and
 * its public methods let a caller play the assistant: hand the client a speech result, ask it for
 * query hints or context, or ask an app to register.
 */
public class MvsService extends Service {
    private static final int MVS_VERSION = 1;

    private volatile IMvsTransition mClient;
    private volatile MvsMsg mLastRegister;
    private volatile MvsMsg mLastResult;

    private final IMvsTransition.Stub mBinder = new IMvsTransition.Stub() {
        @Override
        public MvsMsg transition(IMvsTransition cb, MvsMsg msg) {
            switch (msg.getWhat()) {
                case MvsMsg.MSG_REGISTER:
                    mClient = cb;
                    mLastRegister = msg;
                    return reply(MvsMsg.MSG_REGISTER_ACK, msg);
                case MvsMsg.MSG_UNREGISTER:
                    mClient = null;
                    return reply(MvsMsg.MSG_UNREGISTER_ACK, msg);
                case MvsMsg.MSG_MVSRESULT:
                    mLastResult = msg;
                    return reply(MvsMsg.MSG_MVSRESULT_ACK, msg);
                default:
                    return null;
            }
        }
    };

    private MvsMsg reply(int what, MvsMsg msg) {
        return new MvsMsg(what, MVS_VERSION, getPackageName(), msg.getMsgToken(), null, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** Sends the registered client a message and returns its reply. */
    public MvsMsg send(MvsMsg msg) throws RemoteException {
        return mClient.transition(mBinder, msg);
    }

    /** A message to the client under a fresh token. */
    public MvsMsg message(int what, String msg) {
        return new MvsMsg(what, MVS_VERSION, getPackageName(), null, msg, null);
    }

    public MvsMsg sendSpeechResult(SpeechResult speechResult) throws RemoteException {
        return send(message(MvsMsg.MSG_MVSSPEECHRESULT, new MvsSpeechResult(speechResult).toJson().toString()));
    }

    public MvsMsg askQueryHints() throws RemoteException {
        return send(message(MvsMsg.MSG_MVS_QUERYHINTS, null));
    }

    public MvsMsg askContext() throws RemoteException {
        return send(message(MvsMsg.MSG_MVS_CONTEXT, null));
    }

    /** Starts the app's MvsClientService with ACTION_REGISTER_MVS; returns the token it carries. */
    public String askToRegister(String pkg) {
        String token = UUID.randomUUID().toString();
        Intent intent = new Intent(MvsClientService.ACTION_REGISTER_MVS);
        intent.setClassName(pkg, MvsClientService.class.getName());
        intent.putExtra(MvsClientService.EXTRA_REGISTER_TOKEN, token);
        startService(intent);
        return token;
    }

    public IMvsTransition getClient() {
        return mClient;
    }

    public MvsMsg getLastRegister() {
        return mLastRegister;
    }

    public MvsMsg getLastResult() {
        return mLastResult;
    }
}
