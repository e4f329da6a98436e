/*
 * Immutable message sent between processes as a Parcelable: a kind code from the MSG_* constants,
 * a version, a package name, a token, a text body and a Bundle of extras. The public constructor
 * swaps null inputs for defaults, so a locally built message has no null fields. writeToParcel and
 * the Parcel constructor handle the fields in one fixed order, and both must keep it.
 */
package com.miui.voiceassist.mvs.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class MvsMsg implements Parcelable {

    public static final int MSG_REGISTER = 1;
    public static final int MSG_REGISTER_ACK = 2;
    public static final int MSG_UNREGISTER = 3;
    public static final int MSG_UNREGISTER_ACK = 4;
    public static final int MSG_MVSSPEECHRESULT = 5;
    public static final int MSG_MVSRESULT = 6;
    public static final int MSG_MVSRESULT_ACK = 7;
    public static final int MSG_MVS_QUERYHINTS = 8;
    public static final int MSG_MVS_CONTEXT = 9;
    public static final int MSG_MVS_CONTEXT_ACK = 10;
    public static final int MSG_MVS_ERROR = 11;

    private final int what;
    private final int mvsVersion;
    private final String pkg;
    private final String msgToken;
    private final String msg;
    private final Bundle extra;

    public MvsMsg(int what, int mvsVersion, String pkg, String msgToken, String msg, Bundle extra) {
        this.what = what;
        this.mvsVersion = mvsVersion;
        this.pkg = pkg != null ? pkg : "";
        // With no token given, each message gets a fresh random UUID string.
        this.msgToken = msgToken != null ? msgToken : UUID.randomUUID().toString();
        this.msg = msg != null ? msg : "";
        this.extra = extra != null ? extra : new Bundle();
    }

    /**
     * Fields are read by position in the exact order writeToParcel wrote them, so reordering
     * either side shifts every later field. No null defaults are applied on this path.
     */
    protected MvsMsg(Parcel in) {
        what = in.readInt();
        mvsVersion = in.readInt();
        pkg = in.readString();
        msgToken = in.readString();
        msg = in.readString();
        extra = in.readBundle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(what);
        dest.writeInt(mvsVersion);
        dest.writeString(pkg);
        dest.writeString(msgToken);
        dest.writeString(msg);
        dest.writeBundle(extra);
    }

    public static final Creator<MvsMsg> CREATOR = new Creator<MvsMsg>() {
        @Override
        public MvsMsg createFromParcel(Parcel in) {
            return new MvsMsg(in);
        }

        @Override
        public MvsMsg[] newArray(int size) {
            return new MvsMsg[size];
        }
    };

    public int getWhat() {
        return what;
    }

    public int getMvsVersion() {
        return mvsVersion;
    }

    public String getPkg() {
        return pkg;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Returns the held Bundle, not a copy, so changes the caller makes show up in the message.
     */
    public Bundle getExtra() {
        return extra;
    }

    public String getMsgToken() {
        return msgToken;
    }

}
