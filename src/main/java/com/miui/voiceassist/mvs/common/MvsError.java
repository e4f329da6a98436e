/*
 * Pairs a numeric error code with its fixed English text and exports both as JSON. The constructor
 * derives the text from the code through codeToStr, so the two fields cannot disagree.
 */
package com.miui.voiceassist.mvs.common;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MvsError {
    private static final String TAG = "MvsError jdoe";
    public static final int ERRCODE_NONE = 1;
    public static final int ERRCODE_REMOTE = 2;
    public static final int ERRCODE_ILLEGAL_REGISTER = 3;
    public static final int ERRCODE_ILLEGAL_RESULT_REQUEST = 4;
    public static final int ERRCODE_ILLEGAL_MSG_FORMAT = 5;

    public static final String ERRSTR_NONE = "There is no error.";
    public static final String ERRSTR_REMOTE = "Remote error, mvs service may be died";
    public static final String ERRSTR_ILLEGAL_REGISTER = "Illegal register request";
    public static final String ERRSTR_ILLEGAL_RESULT_REQUEST = "Illegal result request";
    public static final String ERRSTR_ILLEGAL_MSG_FORMAT = "Illegal msg format";

    /**
     * These fields are package-private, so callers outside the package read the error only through
     * toJson.
     */
    final int errCode;
    final String errStr;

    public MvsError(int errCode) {
        this.errCode = errCode;
        this.errStr = codeToStr(errCode);
    }

    /**
     * Codes 1 to 5 map to their texts. Any other code, such as 0 or 6, falls through the switch
     * and yields an empty string, so new MvsError(6).toJson() still carries errCode 6.
     */
    public static final String codeToStr(int code) {
        String str = "";
        switch (code) {
            case ERRCODE_NONE:
                str = ERRSTR_NONE;
                break;
            case ERRCODE_REMOTE:
                str = ERRSTR_REMOTE;
                break;
            case ERRCODE_ILLEGAL_REGISTER:
                str = ERRSTR_ILLEGAL_REGISTER;
                break;
            case ERRCODE_ILLEGAL_RESULT_REQUEST:
                str = ERRSTR_ILLEGAL_RESULT_REQUEST;
                break;
            case ERRCODE_ILLEGAL_MSG_FORMAT:
                str = ERRSTR_ILLEGAL_MSG_FORMAT;
                break;
        }
        return str;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("errCode", errCode);
            json.put("errStr", errStr);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
        return json;
    }
}
