/*
 * Holds the answer to a request: a result code from the RESULT_* set, a list of cards, and texts
 * to display and to speak. It is built either directly, with cards added afterwards through
 * addCard, or from JSON, where every card object is handed to MvsCard.createMvsCard together with
 * a shared extras Bundle. toJson writes the keys the JSON constructor reads, and appendBundle lets
 * each card add its own data to an outgoing Bundle.
 */
package com.miui.voiceassist.mvs.common;

import android.os.Bundle;
import android.util.Log;

import com.miui.voiceassist.mvs.common.card.MvsCard;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MvsResult {
    private static final String TAG = "MvsResult jdoe";
    public static final int RESULT_UNHANDLE = 0;
    public static final int RESULT_SUC = 1;
    public static final int RESULT_PARAM_CONFLICT = 2; //参数不一致，需要消岐
    public static final int RESULT_PARAM_INCOMPLETE = 3; //参数不完整，需要补充
    public static final int RESULT_PARAM_INACCURATE = 4; //参数无法准确理解，需要进一步提问确认
    public static final int RESULT_WAITING = 5; //灵犬自动等待
    public static final int RESULT_FAILED_UNKOWN = 6;

    private final int resultCode;
    private final ArrayList<MvsCard> cards;
    private final String toDisplay;
    private final String toSpeak;

    public MvsResult(int resultCode, String toDisplay, String toSpeak) {
        this.resultCode = resultCode;
        this.cards = new ArrayList<>();
        // Null texts become empty strings, so the getters and toJson never see null.
        this.toDisplay = toDisplay!= null ? toDisplay : "";
        this.toSpeak = toSpeak!= null ? toSpeak : "";
    }

    /**
     * Missing "resultCode" reads as 0, RESULT_UNHANDLE, and missing texts read as "". A missing
     * "cards" array throws a NullPointerException at the log line. A non-object element passes
     * null to MvsCard.createMvsCard. A card of a type it doesn't know is left out.
     */
    public MvsResult(JSONObject json, Bundle extra) {
        resultCode = json.optInt("resultCode");
        cards = new ArrayList<>();
        JSONArray jCards = json.optJSONArray("cards");
        Log.e(TAG, "MvsResult jCards.size = " + jCards.length());
        for (int i = 0; i < jCards.length(); i++) {
            JSONObject jCard = jCards.optJSONObject(i);
            MvsCard card = MvsCard.createMvsCard(jCard, extra);
            addCard(card);
        }
        toDisplay = json.optString("toDisplay");
        toSpeak = json.optString("toSpeak");
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * Nulls are skipped, so the list holds no null and the loops in appendBundle and toJson need
     * no checks.
     */
    public void addCard(MvsCard card) {
        if (card != null) {
            cards.add(card);
        }
    }

    public void appendBundle(Bundle outBundle) {
        for (MvsCard card : cards) {
            card.appendBundle(outBundle);
        }
    }

    public String getToSpeak() {
        return toSpeak;
    }

    public String getToDisplay() {
        return toDisplay;
    }

    /**
     * Returns the live list, so adding to it bypasses the null check in addCard.
     */
    public ArrayList<MvsCard> getCards() {
        return cards;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("resultCode", resultCode);
            JSONArray jCards = new JSONArray();
            for (MvsCard card : cards) {
                // Each card writes its own JSON. A round trip through the JSON constructor depends
                // on createMvsCard accepting that form.
                jCards.put(card.toJson());
            }
            json.put("cards", jCards);
            json.put("toDisplay", toDisplay);
            json.put("toSpeak", toSpeak);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
        return json;
    }
}
