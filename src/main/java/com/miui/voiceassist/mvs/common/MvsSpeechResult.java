/*
 * Carries the fields of a recognized speech result between a SpeechResult object and a JSON form.
 * One constructor copies from SpeechResult and replaces each null string with an empty one. The
 * other reads every field back from JSON strictly, throwing JSONException on the first missing or
 * unconvertible key. toJson writes all fifteen fields under the same keys the JSON constructor
 * reads, so its output can be parsed back.
 */
package com.miui.voiceassist.mvs.common;

import android.util.Log;

import com.xiaomi.ai.SpeechResult;

import org.json.JSONException;
import org.json.JSONObject;

public class MvsSpeechResult {
    private static final String TAG = "MvsSpeechResult";
    final String query;
    final String answerText;
    final String answer;
    final String intention;
    final String response;
    final String content;
    final String domain;
    final String action;
    final String toDisplay;
    final String toSpeak;
    final String directive;
    final boolean openMic;
    final int unknownDomainAction;
    final String requestId;
    final String sessionId;

    /**
     * speechResult must not be null. Every string passes through normalizeString, while openMic
     * and unknownDomainAction are primitives and are copied as they are.
     */
    public MvsSpeechResult(SpeechResult speechResult) {
        this.answerText = normalizeString(speechResult.getAnswerText());
        this.query = normalizeString(speechResult.getQuery());
        this.intention = normalizeString(speechResult.getIntention());
        this.content = normalizeString(speechResult.getContent());
        this.requestId = normalizeString(speechResult.getRequestId());
        this.sessionId = normalizeString(speechResult.getSessionId());
        this.domain = normalizeString(speechResult.getDomain());
        this.action = normalizeString(speechResult.getAction());
        this.response = normalizeString(speechResult.getResponse());
        this.answer = normalizeString(speechResult.getAnswer());
        this.toSpeak = normalizeString(speechResult.getToSpeak());
        this.toDisplay = normalizeString(speechResult.getToDisplay());
        this.openMic = speechResult.isOpenMic();
        this.directive = normalizeString(speechResult.getDirective());
        this.unknownDomainAction = speechResult.getUnknownDomainAction();
    }

    /**
     * Keeping strings non-null matters for toJson. JSONObject.put with a null value removes the
     * key instead of storing it, and the strict JSON constructor would then throw on the missing
     * key.
     */
    private String normalizeString(String s) {
        return s != null ? s : "";
    }

    /**
     * No defaults apply here. getString throws when a key is absent, and getBoolean or getInt
     * throw when a value cannot be converted, for example openMic given as "yes". getString turns
     * non-string values into text, so a numeric query 5 reads as "5".
     */
    public MvsSpeechResult(JSONObject jMsg) throws JSONException {
        this.answerText = jMsg.getString("answerText");
        this.query = jMsg.getString("query");
        this.intention = jMsg.getString("intention");
        this.content = jMsg.getString("content");
        this.requestId = jMsg.getString("requestId");
        this.sessionId = jMsg.getString("sessionId");
        this.domain = jMsg.getString("domain");
        this.action = jMsg.getString("action");
        this.response = jMsg.getString("response");
        this.answer = jMsg.getString("answer");
        this.toSpeak = jMsg.getString("toSpeak");
        this.toDisplay = jMsg.getString("toDisplay");
        this.openMic = jMsg.getBoolean("openMic");
        this.directive = jMsg.getString("directive");
        this.unknownDomainAction = jMsg.getInt("unknownDomainAction");
    }

    public String getQuery() {
        return query;
    }

    public String getAnswerText() {
        return answerText;
    }

    public String getResponse() {
        return response;
    }

    public String getDomain() {
        return domain;
    }

    public String getContent() {
        return content;
    }

    public String getAction() {
        return action;
    }

    public String getAnswer() {
        return answer;
    }

    public String getIntention() {
        return intention;
    }

    public String getToSpeak() {
        return toSpeak;
    }

    public String getToDisplay() {
        return toDisplay;
    }

    public String getDirective() {
        return directive;
    }

    public boolean isOpenMic() {
        return openMic;
    }

    public int getUnknownDomainAction() {
        return unknownDomainAction;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * The reading side looks keys up by name, so their order here does not matter.
     */
    public JSONObject toJson() {
        JSONObject jMsg = new JSONObject();
        try {
            jMsg.put("query", getQuery());
            jMsg.put("answerText", getAnswerText());
            jMsg.put("answer", getAnswer());
            jMsg.put("intention", getIntention());
            jMsg.put("sessionId", getSessionId());
            jMsg.put("requestId", getRequestId());
            jMsg.put("response", getResponse());
            jMsg.put("content", getContent());
            jMsg.put("domain", getDomain());
            jMsg.put("action", getAction());
            jMsg.put("toSpeak", getToSpeak());
            jMsg.put("toDisplay", getToDisplay());
            jMsg.put("directive", getDirective());
            jMsg.put("openMic", isOpenMic());
            jMsg.put("unknownDomainAction", getUnknownDomainAction());
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
        return jMsg;
    }
}
