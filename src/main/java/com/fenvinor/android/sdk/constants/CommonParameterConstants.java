package com.fenvinor.android.sdk.constants;

/**
 * An enumeration of parameters for Ad Request.
 *
 */
public class CommonParameterConstants {

	/** The code indicating the SDK Version */
	static public final String SDK_VERSION_CODE = "1.2.1";
	
	// for ad request
	static public final String SDK_VERSION = "sdk_version";
	/**
	 * These strings are the query parameter names sent with each ad request; the server matches
	 * them exactly, so renaming a value changes the request.
	 */
	static public final String MEDIA_ID = "media_id";
	static public final String OS = "os";
	static public final String OS_VERSION = "os_version";
	static public final String LANGUAGE = "language";
	static public final String COUNTRY = "country";
	static public final String DEVICE = "device";
	
	// for ad request
	static public final String AUDIENCE_TYPE = "audience_id_type";
	/**
	 * Audience parameters travel as a pair: the type says how the audience id is to be read.
	 */
	static public final String AUDIENCE_ID = "audience_id";
	
}
