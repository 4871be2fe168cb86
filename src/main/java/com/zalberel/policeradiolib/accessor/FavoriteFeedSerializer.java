/*
 * Adds the favorite date to each feed's attributes after the base attributes. The date is written
 * as epoch milliseconds under the name FavoriteFeedParser reads back.
 */
package com.zalberel.policeradiolib.accessor;

import com.zalberel.policeradiolib.model.Feed;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

public class FavoriteFeedSerializer extends FeedSerializer {
	@Override
	protected void writeFeedAttributes(Feed feed, XmlSerializer serializer) throws IOException {
		super.writeFeedAttributes(feed, serializer);
		
		Date dateAddedToFavorites = feed.getDateAddedToFavorites();
		// Feeds without a favorite date get no attribute at all; on reading back, the parser logs
		// that absence as a bad number.
		if (dateAddedToFavorites != null) {
			String dateString = Long.toString(dateAddedToFavorites.getTime());
			serializer.attribute("", FavoriteFeedParser.ATTR_DATE_ADDED_TO_FAVORITES, dateString);
		}
	}
}
