/*
 * A text card holds the base card fields plus a body text stored under "text".
 */
package com.miui.voiceassist.mvs.common.card;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MvsTextCard extends MvsCard {

    private static final String TAG = "MvsTextCard taoyu";
    final String text;

    public MvsTextCard(JSONObject json, Bundle extra) {
        super(json, extra);

        String extext = null;
        try {
            // getString throws when "text" is absent; the error is logged and text stays null.
            extext = json.getString("text");
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }

        this.text = extext;
    }

    public MvsTextCard(String text, String footer, MvsIcon footerIcon) {
        super(MVS_CARD_TEXT, footer, footerIcon);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            // A null text is written as "", so a card whose text was missing reads back with ""
            // instead of null.
            json.put("text", (text == null) ? "" : text);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
        return json;
    }

}
