package com.miui.voiceassist.mvs.common;

parcelable MvsMsg;
