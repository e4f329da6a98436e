/*
 * Describes an icon by package, URL and an optional bitmap that travels in a Bundle rather than in
 * the JSON. The bitmap constructor makes a random UUID key, toJson writes that key, appendBundle
 * stores the bitmap under it, and the JSON constructor looks the key up again in the received
 * Bundle.
 */
package com.miui.voiceassist.mvs.common.card;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MvsIcon {
    private static final String TAG = "MvsIcon taoyu";
    final String pkg;
    final String url;
    final String bundleKey;
    final Bitmap bmp;

    public MvsIcon(JSONObject json, Bundle extra) {
        pkg = json.optString("pkg");
        url = json.optString("url");
        bundleKey = json.optString("bundleKey");
        Bitmap tmp = null;
        // An absent key reads as "" from optString and skips the lookup; a present key needs a
        // non-null extra, and if extra lacks that key bmp stays null.
        if (!TextUtils.isEmpty(bundleKey)) {
            // The key must name a Bitmap in extra; any other Parcelable type throws
            // ClassCastException.
            tmp = extra.getParcelable(bundleKey);
        }
        bmp = tmp;
    }

    public MvsIcon(String pkg, String url, Bitmap bmp) {
        this.pkg = pkg;
        this.url = url;
        this.bmp = bmp;
        // No bitmap means no key, so toJson writes no bundleKey for this icon.
        this.bundleKey = (bmp == null) ? null : UUID.randomUUID().toString();
    }

    public String getPkg() {
        return pkg;
    }

    public String getUrl() {
        return url;
    }

    public String getBundleKey() {
        return bundleKey;
    }

    public Bitmap getBmp() {
        return bmp;
    }

    public void appendBundle(Bundle outBundle) {
        if (!TextUtils.isEmpty(bundleKey) && bmp != null) {
            outBundle.putParcelable(bundleKey, bmp);
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (!TextUtils.isEmpty(pkg)) {
                json.put("pkg", pkg);
            }

            if (!TextUtils.isEmpty(url)) {
                json.put("url", url);
            }

            if (!TextUtils.isEmpty(bundleKey)) {
                json.put("bundleKey", bundleKey);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
        return json;
    }

}
