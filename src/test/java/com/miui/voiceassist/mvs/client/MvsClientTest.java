/*
 * Each test starts from setUp: the manager singleton is cleared, the assistant's component is
 * bound to a fresh MvsService, and a shared callback records queries and errors and answers with
 * mAnswerCode. register() starts MvsClientService and asserts onInited. The tests then act as the
 * assistant through MvsService's send, askQueryHints and askContext, or as the app through
 * sendResult. unregister() waits for the library's Mvs-named threads before checking mThrown.
 */
package com.miui.voiceassist.mvs.client;

import static com.miui.voiceassist.mvs.client.MvsClientExample.answer;
import static com.miui.voiceassist.mvs.client.MvsClientExample.speech;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.miui.voiceassist.mvs.common.IMvsTransition;
import com.miui.voiceassist.mvs.common.MvsError;
import com.miui.voiceassist.mvs.common.MvsMsg;
import com.miui.voiceassist.mvs.common.MvsResult;
import com.miui.voiceassist.mvs.common.MvsSpeechResult;
import com.miui.voiceassist.mvs.common.card.MvsListCard;
import com.miui.voiceassist.mvs.server.MvsService;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What an app does with the library, from the manager through MvsClientService to the stand-in
 * assistant and back. Every test ends with the app's unregister and fails if any thread threw.
 */
@RunWith(RobolectricTestRunner.class)
public class MvsClientTest {
    /**
     * Filled by the default uncaught-exception handler from setUp; copy-on-write since other
     * threads add to it while the test thread later reads it.
     */
    private final List<Throwable> mThrown = new CopyOnWriteArrayList<>();
    /**
     * Queries in the order onSpeechResult saw them; tests compare its toString, as in "[play
     * music]".
     */
    private final List<String> mQueries = new CopyOnWriteArrayList<>();
    /**
     * onError texts in the form "code message"; a blocking queue so registrationError() can wait
     * up to five seconds for one.
     */
    private final BlockingQueue<String> mErrors = new LinkedBlockingQueue<>();
    private final CountDownLatch mInited = new CountDownLatch(1);
    /**
     * A test switches this to RESULT_WAITING after register(); volatile so that whichever thread
     * runs the callback sees the change.
     */
    private volatile int mAnswerCode = MvsResult.RESULT_SUC;
    private Application mApp;
    private MvsService mAssistant;
    private MvsClientManager mManager;
    private ServiceController<MvsClientService> mService;

    private final MvsClientManager.MvsCallback mCallback = new MvsClientManager.MvsCallback() {
        @Override
        public void onInited() {
            mInited.countDown();
        }

        @Override
        public void onError(int code, String msg) {
            mErrors.add(code + " " + msg);
        }

        @Override
        public MvsResult onSpeechResult(MvsSpeechResult result) {
            mQueries.add(result.getQuery());
            return answer(result, mAnswerCode);
        }

        @Override
        public MvsResult onGetQueryHints() {
            return MvsClientExample.hints();
        }
    };

    @Before
    public void setUp() throws Exception {
        // Catches exceptions on threads that the library starts, which would otherwise not fail
        // the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> mThrown.add(e));
        // Each test is a new process for the app: the manager singleton starts afresh.
        Field instance = MvsClientManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // The first null is the instance, since the field is static; the second clears it, so
        // getInstance builds a new manager for this test's application.
        instance.set(null, null);
        mApp = RuntimeEnvironment.getApplication();
        // A new MvsService per test, so getLastRegister, getLastResult and getClient start out
        // null.
        mAssistant = MvsClientExample.routeAssistant(mApp);
        mManager = MvsClientManager.getInstance(mApp);
        mManager.setMvsCallback(mCallback);
    }

    /**
     * Unlike MvsClientExample, which ignores a timeout, this fails the test if onInited does not
     * come within five seconds.
     */
    private void register() throws Exception {
        mManager.register();
        mService = MvsClientExample.startClientService(mApp);
        assertTrue(mInited.await(5, TimeUnit.SECONDS));
    }

    @After
    public void unregister() throws Exception {
        mManager.unregister();
        if (mService != null) {
            MvsClientExample.destroyIfStopped(mService);
            // unregisterIsAcknowledgedAndDropsTheBinding calls this method itself before @After
            // runs it again, and clearing mService keeps that second run from destroying the
            // service twice.
            mService = null;
        }
        // Threads are picked out by the "Mvs" name prefix; join waits up to five seconds each, so
        // whatever they throw on the way out is in mThrown before the check.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Mvs")) {
                thread.join(5000);
            }
        }
        // Comparing the text of the list puts the collected exceptions in the failure message.
        assertEquals("[]", mThrown.toString());
    }

    @Test
    public void registerBindsWithAFreshTokenAndRunsOnInited() throws Exception {
        register();
        // startClientService already took the intent it started the service with, so this reads
        // the next started intent and expects it to carry the register token.
        String bindToken = shadowOf(mApp).getNextStartedService().getStringExtra(MvsClientService.EXTRA_REGISTER_TOKEN);
        assertNotNull(bindToken);
        assertEquals(bindToken, mAssistant.getLastRegister().getMsgToken());
        assertEquals(MvsMsg.MSG_REGISTER, mAssistant.getLastRegister().getWhat());
    }

    @Test
    public void registrationTheAssistantAsksForCarriesItsToken() throws Exception {
        // No register() here: MvsService starts the client service itself under a token it makes
        // up, and startClientService delivers that intent.
        String token = mAssistant.askToRegister(mApp.getPackageName());
        mService = MvsClientExample.startClientService(mApp);
        assertEquals(token, mAssistant.getLastRegister().getMsgToken());
    }

    @Test
    public void speechResultIsAnsweredUnderTheRequestToken() throws Exception {
        register();
        // The JSON is kept so its query key can be removed below for the malformed case.
        JSONObject json = new MvsSpeechResult(speech("play music")).toJson();
        // message() passes a null token, so the request gets a fresh one, which the reply is
        // expected to echo.
        MvsMsg request = mAssistant.message(MvsMsg.MSG_MVSSPEECHRESULT, json.toString());
        MvsMsg reply = mAssistant.send(request);

        assertEquals("[play music]", mQueries.toString());
        assertEquals(MvsMsg.MSG_MVSRESULT, reply.getWhat());
        assertEquals(request.getMsgToken(), reply.getMsgToken());
        MvsResult result = new MvsResult(new JSONObject(reply.getMsg()), reply.getExtra());
        assertEquals(MvsResult.RESULT_SUC, result.getResultCode());
        assertEquals("play music", result.getToDisplay());

        json.remove("query");
        // A speech result without its query is expected to get a null reply, with the callback
        // never run, so mQueries still holds one entry.
        assertNull(mAssistant.send(mAssistant.message(MvsMsg.MSG_MVSSPEECHRESULT, json.toString())));
        assertEquals(1, mQueries.size());
    }

    @Test
    public void waitingResultIsSentLaterUnderTheWaitingToken() throws Exception {
        register();
        mAnswerCode = MvsResult.RESULT_WAITING;
        MvsMsg request = mAssistant.message(MvsMsg.MSG_MVSSPEECHRESULT,
                new MvsSpeechResult(speech("later")).toJson().toString());
        assertEquals(request.getMsgToken(), mAssistant.send(request).getMsgToken());

        // The late result carries no token of its own; it is expected to go out under the token of
        // the request that got RESULT_WAITING.
        MvsMsg ack = mManager.sendResult(new MvsResult(MvsResult.RESULT_SUC, "done", null));

        assertEquals(MvsMsg.MSG_MVSRESULT_ACK, ack.getWhat());
        MvsMsg late = mAssistant.getLastResult();
        assertEquals(request.getMsgToken(), late.getMsgToken());
        assertEquals("done", new JSONObject(late.getMsg()).getString("toDisplay"));
    }

    @Test
    public void contextIsTheManagersContext() throws Exception {
        register();
        MvsMsg reply = mAssistant.askContext();
        assertEquals(MvsMsg.MSG_MVS_CONTEXT_ACK, reply.getWhat());
        // mMvsClientCallback is reached directly from the same package, and its onGetContext text
        // must equal the reply's text.
        assertEquals(mManager.mMvsClientCallback.onGetContext().toString(), reply.getMsg());
    }

    @Test
    public void unregisterIsAcknowledgedAndDropsTheBinding() throws Exception {
        register();
        // Called early so the assertions see the state after unregister; @After then runs it
        // again.
        unregister();
        assertNull(mAssistant.getClient());
        // Exactly one connection was unbound, so the assistant's binding is released once.
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
    }

    @Test
    public void queryHintsAreTheAppsListCard() throws Exception {
        register();
        MvsMsg reply = mAssistant.askQueryHints();
        assertEquals(MvsMsg.MSG_MVSRESULT, reply.getWhat());
        MvsResult hints = new MvsResult(new JSONObject(reply.getMsg()), reply.getExtra());
        MvsListCard card = (MvsListCard) hints.getCards().get(0);
        assertEquals("what's the weather", card.getItems().get(0).getTitle());
        assertEquals(2, card.getItems().size());
    }

    @Test
    public void appWithoutCallbackAnswersUnhandled() throws Exception {
        register();
        // With the callback removed after registration the client still replies, and both the
        // speech result and the hint request get RESULT_UNHANDLE in resultCode.
        mManager.setMvsCallback(null);
        MvsMsg reply = mAssistant.send(mAssistant.message(MvsMsg.MSG_MVSSPEECHRESULT,
                new MvsSpeechResult(speech("play music")).toJson().toString()));
        assertEquals(MvsResult.RESULT_UNHANDLE, new JSONObject(reply.getMsg()).getInt("resultCode"));
        reply = mAssistant.askQueryHints();
        assertEquals(MvsResult.RESULT_UNHANDLE, new JSONObject(reply.getMsg()).getInt("resultCode"));
    }

    @Test
    public void sendResultWithoutTheAssistantGivesNull() throws Exception {
        MvsResult result = new MvsResult(MvsResult.RESULT_SUC, "done", null);
        // Before register() there is no binding, so sendResult gives null.
        assertNull(mManager.sendResult(result));
        register();
        // The first bound connection is told the assistant disconnected, after which sendResult is
        // expected to give null again.
        shadowOf(mApp).getBoundServiceConnections().get(0).onServiceDisconnected(MvsClientExample.ASSISTANT);
        assertNull(mManager.sendResult(result));
    }

    /**
     * Does not wait for onInited, which the failing registrations never reach; it returns the
     * first onError text, or null after five seconds.
     */
    private String registrationError() throws Exception {
        mManager.register();
        mService = MvsClientExample.startClientService(mApp);
        return mErrors.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void refusedBindReachesTheAppAsRemoteError() throws Exception {
        shadowOf(mApp).declareComponentUnbindable(MvsClientExample.ASSISTANT);
        assertEquals(MvsError.ERRCODE_REMOTE + " " + MvsError.ERRSTR_REMOTE, registrationError());
    }

    @Test
    public void refusedRegisterReachesTheAppAsIllegalRegister() throws Exception {
        // An assistant that answers the register message with anything but its ack.
        shadowOf(mApp).setComponentNameAndServiceForBindService(MvsClientExample.ASSISTANT, new IMvsTransition.Stub() {
            @Override
            public MvsMsg transition(IMvsTransition cb, MvsMsg msg) {
                // Answers under the request's token, so the only thing wrong is the message type.
                return new MvsMsg(MvsMsg.MSG_MVS_ERROR, msg.getMvsVersion(), null, msg.getMsgToken(), null, null);
            }
        });
        assertEquals(MvsError.ERRCODE_ILLEGAL_REGISTER + " " + MvsError.ERRSTR_ILLEGAL_REGISTER, registrationError());
    }
}
