/*
 * Plain holder of fifteen fields, each with a getter and a setter and no checks; a field that is
 * never set reads as null, false or 0.
 */
package com.xiaomi.ai;

/**
 * Stand-in for the speech SDK's SpeechResult, which no registry serves: only the fifteen getters
 * that MvsSpeechResult reads, and setters so that a caller can fill them.
 */
public class SpeechResult {
    private String query;
    private String answerText;
    private String answer;
    private String intention;
    private String response;
    private String content;
    private String domain;
    private String action;
    private String toDisplay;
    private String toSpeak;
    private String directive;
    private boolean openMic;
    private int unknownDomainAction;
    private String requestId;
    private String sessionId;

    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }
    public String getAnswerText() { return answerText; }
    public void setAnswerText(String answerText) { this.answerText = answerText; }
    public String getAnswer() { return answer; }
    public void setAnswer(String answer) { this.answer = answer; }
    public String getIntention() { return intention; }
    public void setIntention(String intention) { this.intention = intention; }
    public String getResponse() { return response; }
    public void setResponse(String response) { this.response = response; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getDomain() { return domain; }
    public void setDomain(String domain) { this.domain = domain; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    public String getToDisplay() { return toDisplay; }
    public void setToDisplay(String toDisplay) { this.toDisplay = toDisplay; }
    public String getToSpeak() { return toSpeak; }
    public void setToSpeak(String toSpeak) { this.toSpeak = toSpeak; }
    public String getDirective() { return directive; }
    public void setDirective(String directive) { this.directive = directive; }
    public boolean isOpenMic() { return openMic; }
    public void setOpenMic(boolean openMic) { this.openMic = openMic; }
    public int getUnknownDomainAction() { return unknownDomainAction; }
    public void setUnknownDomainAction(int unknownDomainAction) { this.unknownDomainAction = unknownDomainAction; }
    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
}
