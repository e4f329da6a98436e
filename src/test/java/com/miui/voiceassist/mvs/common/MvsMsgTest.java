/*
 * Sends MvsMsg through a real Parcel, as a binder call does, and checks that all six fields come
 * back in order and that null arguments come back as defaults with a token of their own.
 */
package com.miui.voiceassist.mvs.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MvsMsgTest {

    private static MvsMsg throughParcel(MvsMsg msg) {
        Parcel parcel = Parcel.obtain();
        msg.writeToParcel(parcel, 0);
        // The read has to start from the beginning of what was written; without the rewind the
        // CREATOR would read from the end.
        parcel.setDataPosition(0);
        MvsMsg back = MvsMsg.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return back;
    }

    @Test
    public void everyFieldComesBackInOrder() {
        Bundle extra = new Bundle();
        extra.putString("key", "value");
        MvsMsg back = throughParcel(new MvsMsg(MvsMsg.MSG_MVSRESULT, 7, "com.example", "tok", "{}", extra));

        assertEquals(MvsMsg.MSG_MVSRESULT, back.getWhat());
        assertEquals(7, back.getMvsVersion());
        assertEquals("com.example", back.getPkg());
        assertEquals("tok", back.getMsgToken());
        assertEquals("{}", back.getMsg());
        assertEquals("value", back.getExtra().getString("key"));
    }

    @Test
    public void nullArgumentsBecomeDefaultsAndAFreshToken() {
        MvsMsg one = throughParcel(new MvsMsg(MvsMsg.MSG_REGISTER, 1, null, null, null, null));
        // one goes through a Parcel and two does not, so unequal tokens show that each message
        // made its own; only the length is asserted since the value differs each time.
        MvsMsg two = new MvsMsg(MvsMsg.MSG_REGISTER, 1, null, null, null, null);

        assertEquals("", one.getPkg());
        assertEquals("", one.getMsg());
        assertTrue(one.getExtra().isEmpty());
        assertEquals(36, one.getMsgToken().length());
        assertNotEquals(one.getMsgToken(), two.getMsgToken());
    }
}
