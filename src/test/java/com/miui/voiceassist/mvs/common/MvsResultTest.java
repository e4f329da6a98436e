/*
 * Checks that MvsResult and its cards survive the form the library sends them in, JSON text plus a
 * Bundle filled by appendBundle, keeping every field of text cards, list cards, items and icons.
 * The first test uses an icon by package, one by URL and one by bitmap; the second shows that
 * missing icons stay null, and the third shows that a card of an unrecognised type is dropped when
 * a result is read.
 */
package com.miui.voiceassist.mvs.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;

import com.miui.voiceassist.mvs.common.card.MvsCard;
import com.miui.voiceassist.mvs.common.card.MvsIcon;
import com.miui.voiceassist.mvs.common.card.MvsListCard;
import com.miui.voiceassist.mvs.common.card.MvsListItem;
import com.miui.voiceassist.mvs.common.card.MvsTextCard;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MvsResultTest {

    @Test
    public void resultWithCardsCrossesProcessesUnchanged() throws Exception {
        // A 2x2 red bitmap keeps the pixel comparison by sameAs small.
        Bitmap bmp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        MvsResult result = new MvsResult(MvsResult.RESULT_SUC, "shown", "spoken");
        result.addCard(new MvsTextCard("hello", "text footer", new MvsIcon("com.example.app", null, null)));
        MvsListCard list = new MvsListCard("list footer", new MvsIcon(null, "http://icons/list.png", null));
        list.addItem(new MvsListItem("first", "one", "app://1", new MvsIcon(null, null, bmp)));
        list.addItem(new MvsListItem("second", "two", "app://2", new MvsIcon("com.example.two", null, null)));
        result.addCard(list);

        // As the library sends it: JSON text and a Bundle, through a Parcel.
        Bundle bundle = new Bundle();
        // The Bundle is filled before it is written into the parcel, since writing copies what it
        // holds at that moment.
        result.appendBundle(bundle);
        Parcel parcel = Parcel.obtain();
        parcel.writeString(result.toJson().toString());
        parcel.writeBundle(bundle);
        parcel.setDataPosition(0);
        // Reads in the order of writing, string first and then Bundle.
        MvsResult back = new MvsResult(new JSONObject(parcel.readString()), parcel.readBundle());
        parcel.recycle();

        assertEquals(MvsResult.RESULT_SUC, back.getResultCode());
        assertEquals("shown", back.getToDisplay());
        assertEquals("spoken", back.getToSpeak());
        assertEquals(2, back.getCards().size());
        MvsTextCard text = (MvsTextCard) back.getCards().get(0);
        assertEquals("hello", text.getText());
        assertEquals("text footer", text.getFooter());
        assertEquals("com.example.app", text.getFooterIcon().getPkg());
        MvsListCard backList = (MvsListCard) back.getCards().get(1);
        assertEquals(MvsCard.MVS_CARD_LIST, backList.getType());
        assertEquals("list footer", backList.getFooter());
        assertEquals("http://icons/list.png", backList.getFooterIcon().getUrl());
        assertEquals(2, backList.getItems().size());
        MvsListItem first = backList.getItems().get(0);
        assertEquals("first", first.getTitle());
        assertEquals("one", first.getSubTitle());
        assertEquals("app://1", first.getIntentUri());
        // sameAs compares size, config and pixels, so the bitmap must come back with the same
        // content.
        assertTrue(bmp.sameAs(first.getIcon().getBmp()));
        MvsListItem second = backList.getItems().get(1);
        assertEquals("second", second.getTitle());
        assertEquals("com.example.two", second.getIcon().getPkg());
        // An icon given by package has no bitmap after the trip.
        assertNull(second.getIcon().getBmp());
    }

    @Test
    public void cardsWithoutIconsCrossProcesses() throws Exception {
        MvsResult result = new MvsResult(MvsResult.RESULT_SUC, null, null);
        MvsListCard list = new MvsListCard("list footer", null);
        list.addItem(new MvsListItem("first", null, null, null));
        result.addCard(list);
        // No icons are given, so the test checks that the footer icon and the item icon come back
        // null and not as empty icons.
        MvsResult back = new MvsResult(result.toJson(), new Bundle());
        MvsListCard backList = (MvsListCard) back.getCards().get(0);
        assertNull(backList.getFooterIcon());
        assertNull(backList.getItems().get(0).getIcon());
        assertEquals("first", backList.getItems().get(0).getTitle());
    }

    @Test
    public void unknownCardTypeIsDropped() throws Exception {
        assertNull(MvsCard.createMvsCard(new JSONObject("{\"type\":7}"), new Bundle()));
        // createMvsCard gives null both for an unrecognised type and for JSON with no type key.
        assertNull(MvsCard.createMvsCard(new JSONObject("{}"), new Bundle()));
        // The unrecognised card comes first and is skipped when the result reads its cards,
        // leaving only the text card, whose empty footerIcon object is accepted.
        JSONObject json = new JSONObject("{\"cards\":[{\"type\":7},{\"type\":0,\"text\":\"hi\",\"footerIcon\":{}}]}");
        MvsResult result = new MvsResult(json, new Bundle());
        assertEquals(1, result.getCards().size());
        assertEquals("hi", result.toJson().getJSONArray("cards").getJSONObject(0).getString("text"));
    }
}
