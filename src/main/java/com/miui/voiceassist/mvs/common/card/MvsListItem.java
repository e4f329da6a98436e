/*
 * One row of a list card, holding a title, a subtitle, its own intent URI and an optional icon
 * whose bitmap goes through the Bundle.
 */
package com.miui.voiceassist.mvs.common.card;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MvsListItem {
    private static final String TAG = "MvsListItem taoyu";
    final String title;
    final String subTitle;
    final String intentUri;
    final MvsIcon icon;

    public MvsListItem(JSONObject json, Bundle extra) {
        this.title = json.optString("title");
        this.subTitle = json.optString("subTitle");
        // optString turns each absent key into "", so a null or empty field left out by toJson
        // reads back as ""; for example a null subTitle is omitted and comes back as "".
        this.intentUri = json.optString("intentUri");
        // A missing "icon" reads back as null, as toJson leaves a null icon out.
        JSONObject jIcon = json.optJSONObject("icon");
        this.icon = (jIcon == null) ? null : new MvsIcon(jIcon, extra);
    }

    /**
     * icon may be null here; appendBundle and toJson leave it out.
     */
    public MvsListItem(String title, String subTitle, String intentUri, MvsIcon icon) {
        this.title = title;
        this.subTitle = subTitle;
        this.intentUri = intentUri;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getIntentUri() {
        return intentUri;
    }

    public MvsIcon getIcon() {
        return icon;
    }

    /**
     * Only the icon carries Bundle data; the text fields travel through toJson alone.
     */
    public void appendBundle(Bundle outBundle) {
        if (icon != null) {
            icon.appendBundle(outBundle);
        }
    }

    /**
     * Empty strings are left out as well as nulls, and unlike the card classes a failure here is
     * printed as a stack trace rather than logged under TAG.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (!TextUtils.isEmpty(title)) {
                json.put("title", title);
            }
            if (!TextUtils.isEmpty(subTitle)) {
                json.put("subTitle", subTitle);
            }
            if (!TextUtils.isEmpty(intentUri)) {
                json.put("intentUri", intentUri);
            }
            if (icon != null) {
                JSONObject jIcon = icon.toJson();
                json.put("icon", jIcon);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
