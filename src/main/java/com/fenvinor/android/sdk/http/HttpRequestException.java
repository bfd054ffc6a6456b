package com.fenvinor.android.sdk.http;

/** A request to the ad server failed. */
public class HttpRequestException extends Exception {

	/**
	 * Keeps only the message, which listeners receive as the error text.
	 */
	public HttpRequestException(String message) {
		super(message);
	}
}
