package com.miui.voiceassist.mvs.common;

import com.miui.voiceassist.mvs.common.MvsMsg;

// The one Binder call between the library and the assistant, made in both directions.
interface IMvsTransition {
    MvsMsg transition(IMvsTransition cb, in MvsMsg msg);
}
