/*
 * Checks MvsError's two outputs: codeToStr gives each known code its own text constant, and toJson
 * writes the code and its text under errCode and errStr.
 */
package com.miui.voiceassist.mvs.common;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MvsErrorTest {

    @Test
    public void eachCodeGivesItsText() {
        assertEquals(MvsError.ERRSTR_NONE, MvsError.codeToStr(MvsError.ERRCODE_NONE));
        assertEquals(MvsError.ERRSTR_REMOTE, MvsError.codeToStr(MvsError.ERRCODE_REMOTE));
        assertEquals(MvsError.ERRSTR_ILLEGAL_REGISTER, MvsError.codeToStr(MvsError.ERRCODE_ILLEGAL_REGISTER));
        assertEquals(MvsError.ERRSTR_ILLEGAL_RESULT_REQUEST, MvsError.codeToStr(MvsError.ERRCODE_ILLEGAL_RESULT_REQUEST));
        assertEquals(MvsError.ERRSTR_ILLEGAL_MSG_FORMAT, MvsError.codeToStr(MvsError.ERRCODE_ILLEGAL_MSG_FORMAT));
        // A code outside the known ones is expected to give empty text, not an exception.
        assertEquals("", MvsError.codeToStr(42));
    }

    @Test
    public void toJsonCarriesCodeAndText() throws Exception {
        JSONObject json = new MvsError(MvsError.ERRCODE_REMOTE).toJson();
        assertEquals(MvsError.ERRCODE_REMOTE, json.getInt("errCode"));
        assertEquals(MvsError.ERRSTR_REMOTE, json.getString("errStr"));
    }
}
