/*
 * Checks the path from the SDK's SpeechResult into MvsSpeechResult, out as JSON text and back: all
 * fifteen fields must survive, a null string must come back empty, and reading JSON that lacks a
 * key must throw JSONException instead of falling back to a default.
 */
package com.miui.voiceassist.mvs.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.xiaomi.ai.SpeechResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MvsSpeechResultTest {

    @Test
    public void allFieldsRoundTripAndNullsBecomeEmpty() throws Exception {
        SpeechResult sr = new SpeechResult();
        sr.setQuery("query");
        sr.setAnswerText("answerText");
        sr.setAnswer("answer");
        sr.setIntention("intention");
        sr.setResponse("response");
        sr.setContent("content");
        sr.setDomain("domain");
        sr.setAction("action");
        sr.setToDisplay("toDisplay");
        // The only field left null, so it tests the rule that null comes back as empty text.
        sr.setToSpeak(null);
        sr.setDirective("directive");
        // openMic and unknownDomainAction get values other than their defaults, so a dropped
        // boolean or int would show.
        sr.setOpenMic(true);
        sr.setUnknownDomainAction(3);
        sr.setRequestId("requestId");
        sr.setSessionId("sessionId");

        // Printed as text and parsed again, so only what survives JSON text passes.
        MvsSpeechResult back = new MvsSpeechResult(new JSONObject(new MvsSpeechResult(sr).toJson().toString()));

        assertEquals("query", back.getQuery());
        assertEquals("answerText", back.getAnswerText());
        assertEquals("answer", back.getAnswer());
        assertEquals("intention", back.getIntention());
        assertEquals("response", back.getResponse());
        assertEquals("content", back.getContent());
        assertEquals("domain", back.getDomain());
        assertEquals("action", back.getAction());
        assertEquals("toDisplay", back.getToDisplay());
        assertEquals("", back.getToSpeak());
        assertEquals("directive", back.getDirective());
        assertTrue(back.isOpenMic());
        assertEquals(3, back.getUnknownDomainAction());
        assertEquals("requestId", back.getRequestId());
        assertEquals("sessionId", back.getSessionId());
    }

    @Test
    public void missingKeyThrows() {
        JSONObject json = new MvsSpeechResult(new SpeechResult()).toJson();
        // Removes the int key; reading it back is expected to fail instead of defaulting to 0.
        json.remove("unknownDomainAction");
        try {
            new MvsSpeechResult(json);
            fail();
        } catch (JSONException expected) {
        }
    }
}
