/*
 * Runs one full session of the client library under Robolectric and prints each step.
 * routeAssistant points the assistant's component at an MvsService instance, register() and
 * startClientService bring up MvsClientService, and run() then sends each query as a speech result
 * and prints the client's reply. Queries come from the queries system property split on
 * semicolons, and a query parked in mWaiting is answered after its reply through sendResult.
 * MvsClientTest reuses the static helpers here, so changing what they build or print changes what
 * those tests expect.
 */
package com.miui.voiceassist.mvs.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.miui.voiceassist.mvs.common.MvsMsg;
import com.miui.voiceassist.mvs.common.MvsResult;
import com.miui.voiceassist.mvs.common.MvsSpeechResult;
import com.miui.voiceassist.mvs.common.card.MvsCard;
import com.miui.voiceassist.mvs.common.card.MvsIcon;
import com.miui.voiceassist.mvs.common.card.MvsListCard;
import com.miui.voiceassist.mvs.common.card.MvsListItem;
import com.miui.voiceassist.mvs.common.card.MvsTextCard;
import com.miui.voiceassist.mvs.server.MvsService;
import com.xiaomi.ai.SpeechResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The library's example: mvn -q test -Dtest=MvsClientExample -Dqueries="first query;second query".
 * Under Robolectric it does the host's part (Android), the app's part and, through the stand-in
 * MvsService, the assistant's, and prints each step. A query containing "later" is answered with
 * RESULT_WAITING and then through sendResult.
 */
@RunWith(RobolectricTestRunner.class)
public class MvsClientExample {

    /**
     * The component that is bound as the assistant; MvsClientTest also uses it to refuse the bind
     * or to name the disconnected service.
     */
    static final ComponentName ASSISTANT =
            new ComponentName("com.miui.voiceassist", "com.miui.voiceassist.mvs.server.MvsService");

    // Host: the assistant's component is bound to the stand-in's binder.
    static MvsService routeAssistant(Application app) {
        // The service is created through Robolectric so its lifecycle runs, and onBind is called
        // directly; MvsService ignores the intent and always returns the same binder.
        MvsService assistant = Robolectric.buildService(MvsService.class).create().get();
        // Both run() and setUp() route this before register(), so the binding that registration
        // starts reaches this MvsService.
        shadowOf(app).setComponentNameAndServiceForBindService(ASSISTANT, assistant.onBind(null));
        return assistant;
    }

    // Host: starts MvsClientService with the next intent started for it, then delivers the binding
    // to the main thread.
    static ServiceController<MvsClientService> startClientService(Application app) {
        Intent intent;
        // Skips started intents meant for other classes; at least one intent for MvsClientService
        // must have been started, since with none left getNextStartedService yields null and the
        // loop throws.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!MvsClientService.class.getName().equals(intent.getComponent().getClassName()));
        ServiceController<MvsClientService> service =
                Robolectric.buildService(MvsClientService.class, intent).create().startCommand(0, 1);
        // Runs everything queued on the main looper now, so posted work, the binding among it, is
        // done before the caller starts waiting for onInited.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    // Host: a service that has stopped itself is destroyed.
    static void destroyIfStopped(ServiceController<MvsClientService> service) {
        // Only a service that called stopSelf is destroyed; one still running is left as it is.
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
        }
    }

    // App: a text card that holds the query and its domain.
    static MvsResult answer(MvsSpeechResult sr, int code) {
        // The query is both the display and the speech text, so every reply shows the query back,
        // and MvsClientTest checks toDisplay against it.
        MvsResult result = new MvsResult(code, sr.getQuery(), sr.getQuery());
        // The text is the query and the footer is the domain, so describe() prints "what's the
        // weather" in domain example as [what's the weather / example].
        result.addCard(new MvsTextCard(sr.getQuery(), sr.getDomain(), new MvsIcon(null, null, null)));
        return result;
    }

    // App: a list card of things it can be asked.
    static MvsResult hints() {
        MvsListCard card = new MvsListCard("ask me", new MvsIcon(null, null, null));
        // MvsClientTest expects exactly these two titles in this order; "tell me later" also
        // contains "later", so asking it takes the waiting path.
        for (String hint : new String[] {"what's the weather", "tell me later"}) {
            card.addItem(new MvsListItem(hint, null, null, new MvsIcon(null, null, null)));
        }
        MvsResult result = new MvsResult(MvsResult.RESULT_SUC, null, null);
        result.addCard(card);
        return result;
    }

    /**
     * Only query and domain are set; every other field keeps its default of null, false or 0.
     */
    static SpeechResult speech(String query) {
        SpeechResult sr = new SpeechResult();
        sr.setQuery(query);
        sr.setDomain("example");
        return sr;
    }

    /**
     * Null or a message that is not a result prints only its what code; a result prints its code
     * and then, per card, the text or the item titles, followed by the footer.
     */
    static String describe(MvsMsg reply) throws Exception {
        if (reply == null || reply.getWhat() != MvsMsg.MSG_MVSRESULT) {
            // The conditional has type Integer, so String.valueOf(Object) prints a null reply as
            // the text "null" instead of throwing.
            return String.valueOf(reply == null ? null : reply.getWhat());
        }
        // The result is read from the JSON text together with the extras Bundle, the same two
        // parts that MvsResultTest sends through a Parcel.
        MvsResult result = new MvsResult(new JSONObject(reply.getMsg()), reply.getExtra());
        StringBuilder text = new StringBuilder("code " + result.getResultCode() + ":");
        for (MvsCard card : result.getCards()) {
            text.append(" [");
            if (card instanceof MvsTextCard) {
                text.append(((MvsTextCard) card).getText());
            } else {
                // Any card that is not a text card is cast to a list card.
                for (MvsListItem item : ((MvsListCard) card).getItems()) {
                    text.append(item.getTitle()).append("; ");
                }
            }
            text.append(" / ").append(card.getFooter()).append("]");
        }
        return text.toString();
    }

    /**
     * Set by the callback for a query it answered with RESULT_WAITING and cleared once run() sends
     * the late answer; volatile so the write is seen even if the callback runs on another thread.
     */
    private volatile MvsSpeechResult mWaiting;

    @Test
    public void run() throws Exception {
        String given = System.getProperty("queries", "");
        // An unset or empty property falls back to two queries, one of them on the waiting path;
        // parts are not trimmed, so "a; b" sends " b".
        String[] queries = (given.isEmpty() ? "what's the weather;tell me later" : given).split(";");
        Application app = RuntimeEnvironment.getApplication();
        MvsService assistant = routeAssistant(app);

        final CountDownLatch inited = new CountDownLatch(1);
        MvsClientManager manager = MvsClientManager.getInstance(app);
        manager.setMvsCallback(new MvsClientManager.MvsCallback() {
            @Override
            public void onInited() {
                System.out.println("app: onInited");
                inited.countDown();
            }

            @Override
            public void onError(int code, String msg) {
                System.out.println("app: onError " + code + " " + msg);
            }

            @Override
            public MvsResult onSpeechResult(MvsSpeechResult result) {
                System.out.println("app: onSpeechResult \"" + result.getQuery() + "\"");
                // The reply goes out at once without cards, and the real answer follows later
                // through manager.sendResult.
                if (result.getQuery().contains("later")) {
                    mWaiting = result;
                    return new MvsResult(MvsResult.RESULT_WAITING, null, null);
                }
                return answer(result, MvsResult.RESULT_SUC);
            }

            @Override
            public MvsResult onGetQueryHints() {
                System.out.println("app: onGetQueryHints");
                return hints();
            }
        });
        System.out.println("app: register");
        manager.register();
        ServiceController<MvsClientService> service = startClientService(app);
        // The boolean that await returns is ignored, so the run goes on after five seconds even
        // without onInited.
        inited.await(5, TimeUnit.SECONDS);

        for (String query : queries) {
            System.out.println("assistant: speech result \"" + query + "\"");
            System.out.println("assistant: reply " + describe(assistant.sendSpeechResult(speech(query))));
            // The reply printed above was built from onSpeechResult's return value, so the
            // callback has run and mWaiting is already set for a waiting query.
            if (mWaiting != null) {
                System.out.println("app: sendResult");
                // MvsService stores this message as its last result and answers with
                // MSG_MVSRESULT_ACK under the same token.
                MvsMsg ack = manager.sendResult(answer(mWaiting, MvsResult.RESULT_SUC));
                // Cleared so that the next query does not send this answer again.
                mWaiting = null;
                System.out.println("assistant: late result " + describe(assistant.getLastResult())
                        + ", acked with " + ack.getWhat());
            }
        }

        System.out.println("assistant: hints " + describe(assistant.askQueryHints()));
        // Printed raw because the reply is a context ack and not a result, which describe() would
        // only print as its code.
        System.out.println("assistant: context " + assistant.askContext().getMsg());

        System.out.println("app: unregister");
        manager.unregister();
        destroyIfStopped(service);
        // MvsService drops its client on MSG_UNREGISTER, so "gone" shows that unregister reached
        // it.
        System.out.println("assistant: client " + (assistant.getClient() == null ? "gone" : "still there"));
    }
}
