/*
 * Models a display card as a JSON object plus an Android Bundle that holds its bitmaps, which the
 * JSON names only by bundle key. A sender calls toJson and appendBundle on the same card, and a
 * receiver passes both results to createMvsCard, which picks the subclass from the "type" field.
 * Subclasses extend both steps, so the icon keys written to the JSON match the Bitmap entries put
 * in the Bundle.
 */
package com.miui.voiceassist.mvs.common.card;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MvsCard {
    private static final String TAG = "MvsCard taoyu";

    public static final int MVS_CARD_TEXT = 0;
    public static final int MVS_CARD_LIST = 1;

    final int type;
    final String footer;
    final MvsIcon footerIcon;
    /**
     * Unlike the other fields this is not final, so setIntentUri can change it after construction;
     * the typed constructor leaves it null.
     */
    String intentUri;

    MvsCard(JSONObject json, Bundle extra) {
        type = json.optInt("type", -1); // Integer op 异常返回-1
        footer = json.optString("footer");
        // optJSONObject yields null when "footerIcon" is absent, as toJson leaves a null icon out.
        JSONObject jFooterIcon = json.optJSONObject("footerIcon");
        footerIcon = (jFooterIcon == null) ? null : new MvsIcon(jFooterIcon, extra);
        intentUri = json.optString("intentUri");
    }

    MvsCard(int type, String footer, MvsIcon footerIcon) {
        this.type = type;
        this.footer = footer;
        this.footerIcon = footerIcon;
    }

    public String getFooter() {
        return footer;
    }

    public MvsIcon getFooterIcon() {
        return footerIcon;
    }

    public void appendBundle(Bundle outBundle) {
        if (footerIcon != null) {
            footerIcon.appendBundle(outBundle);
        }
    }

    public int getType(){
        return type;
    }

    public void setIntentUri(String uri){
        intentUri = uri;
    }

    public String getIntentUri(){
        return intentUri;
    }

    /**
     * put with a null value drops the key, so a null footer or intentUri is absent here and reads
     * back as "" through optString.
     */
    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("footer", footer);
            if (footerIcon != null) {
                JSONObject jfooterIcon = footerIcon.toJson();
                json.put("footerIcon", jfooterIcon);
            }
            json.put("intentUri", intentUri);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
        return json;
    }

    public static MvsCard createMvsCard(JSONObject json, Bundle bundle) {
        MvsCard card = null;

        try {
            // getInt throws when "type" is missing or not a number, which is logged and yields
            // null; any value other than 0 or 1 also leaves card null.
            int type = json.getInt("type");
            switch (type) {
                case MvsCard.MVS_CARD_TEXT:
                    card = new MvsTextCard(json, bundle);
                    break;
                case MvsCard.MVS_CARD_LIST:
                    card = new MvsListCard(json, bundle);
                    break;
            }

        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }

        return card;
    }
}
