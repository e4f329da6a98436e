/*
 * A list card holds the base footer fields plus an ordered list of items, parsed from and written
 * to the "items" array, and adds each item icon's bitmap to the same Bundle as the footer icon.
 */
package com.miui.voiceassist.mvs.common.card;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MvsListCard extends MvsCard {

    private static final String TAG = "MvsListCard taoyu";
    final ArrayList<MvsListItem> items = new ArrayList<MvsListItem>();

    public MvsListCard(JSONObject json, Bundle extra) {
        super(json, extra);

        try {
            // If "items" is missing or an element is not an object, the exception is logged and
            // the card keeps only the items read before it, possibly none.
            JSONArray jItems = json.getJSONArray("items");
            Log.e(TAG,"MvsListCard" + " jItems.size = " + jItems.length() + " json = " + json);
            for (int i = 0; i < jItems.length(); ++i) {
                JSONObject jItem = jItems.getJSONObject(i);
                MvsListItem item = new MvsListItem(jItem, extra);
                items.add(item);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }

    }

    public MvsListCard(String footer, MvsIcon footerIcon) {
        super(MVS_CARD_LIST, footer, footerIcon);
    }

    public void addItem(MvsListItem item) {
        if (item != null) {
            items.add(item);
        }
    }

    /**
     * Returns the live list, so changes made by the caller show up in later appendBundle and
     * toJson calls.
     */
    public ArrayList<MvsListItem> getItems() {
        return items;
    }

    @Override
    public void appendBundle(Bundle outBundle) {
        super.appendBundle(outBundle);

        for (MvsListItem item : items) {
            item.appendBundle(outBundle);
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        JSONArray jItems = new JSONArray();
        try {
            for (MvsListItem item : items) {
                jItems.put(item.toJson());
            }
            // Written even when there are no items, as an empty array.
            json.put("items", jItems);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }

        return json;
    }

}
