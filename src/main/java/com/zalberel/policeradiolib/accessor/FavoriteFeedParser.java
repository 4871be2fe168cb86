/*
 * Extends the base feed parsing so that, on each feed element, a millisecond timestamp attribute
 * is read back into the current feed's favorite date. FavoriteFeedSerializer writes that same
 * attribute, so a favorite feed's date survives a write and read round trip.
 */
package com.zalberel.policeradiolib.accessor;

import android.util.Log;

import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

public class FavoriteFeedParser extends FeedParser {
	public static final String ATTR_DATE_ADDED_TO_FAVORITES = "dateAddedToFavorites";
	
	private static final String TAG = "FavoriteFeedParser";

	@Override
	protected void handleBeginElement(XmlPullParser parser) {
		// The base handling for the element runs before the attribute is read.
		super.handleBeginElement(parser);
		
		String elementName = parser.getName();
		if ("feed".equals(elementName)) {
			String dateString = parser.getAttributeValue(null, ATTR_DATE_ADDED_TO_FAVORITES);
			// A missing attribute yields null, and Long.parseLong rejects null with
			// NumberFormatException, so feeds without the attribute are logged here and no date is
			// set on them.
			try {
				long dateMilliseconds = Long.parseLong(dateString);
				Date dateAddedToFavorites = new Date(dateMilliseconds);
				getCurrentFeed().setDateAddedToFavorites(dateAddedToFavorites);
			} catch (NumberFormatException e) {
				Log.w(TAG, "Bad number format for dateAddedToFavorites: " + dateString, e);
			}
		}
	}
}
