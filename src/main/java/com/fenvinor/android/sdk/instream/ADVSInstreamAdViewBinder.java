package com.fenvinor.android.sdk.instream;

/** Renders in-stream ads; subclass InstreamAdViewBinderImpl to change their views. */
public interface ADVSInstreamAdViewBinder {
}
