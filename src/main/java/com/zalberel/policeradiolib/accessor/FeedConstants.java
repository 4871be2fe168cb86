/*
 * Holds a shared default relay host name, including its scheme.
 */
package com.zalberel.policeradiolib.accessor;

public class FeedConstants {
	public static final String DEFAULT_HOST_NAME = "http://relay.radioreference.com";
}
