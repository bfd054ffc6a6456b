package com.fenvinor.android.sdk.model;

/** An in-stream ad as the app receives it. */
public interface ADVSInstreamInfoModel {
}
