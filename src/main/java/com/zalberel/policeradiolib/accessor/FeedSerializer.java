/*
 * Writes feeds as UTF-8 XML: a feeds root element with one empty feed element per item. The
 * attributes use the names FeedParser reads, so the output can be parsed back into feeds with the
 * same fields.
 */
package com.zalberel.policeradiolib.accessor;

import android.util.Xml;

import com.zalberel.policeradiolib.model.Feed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class FeedSerializer {
    public void serialize(List<Feed> feeds, OutputStream os) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(os, "UTF-8");
        serializer.startDocument("UTF-8", true);

        serializer.startTag("", FeedParser.ELEMENT_FEEDS);
        // A null list still produces an empty root element, which parses back to no feeds.
        if (feeds != null) {
            for (Feed feed : feeds) {
                serializer.startTag("", FeedParser.ELEMENT_FEED);
                this.writeFeedAttributes(feed, serializer);
                serializer.endTag("", FeedParser.ELEMENT_FEED);
            }
        }
        serializer.endTag("", FeedParser.ELEMENT_FEEDS);

        serializer.endDocument();
        // Flushes but does not close the stream, which stays with the caller to close.
        serializer.flush();
    }

    /**
     * Only the feed's own attributes are written, with no county or relay children, so locations
     * and host are not part of the output. Being protected, it lets a subclass add attributes.
     */
    protected void writeFeedAttributes(Feed feed, XmlSerializer serializer) throws IOException {
        serializer.attribute("", FeedParser.ATTR_FEED_ID, feed.getRadioReferenceId());
        serializer.attribute("", FeedParser.ATTR_FEED_STATUS, feed.getRadioReferenceStatus());
        serializer.attribute("", FeedParser.ATTR_FEED_LISTENERS, feed.getListeners());
        serializer.attribute("", FeedParser.ATTR_FEED_NAME, feed.getName());
        serializer.attribute("", FeedParser.ATTR_FEED_GENRE, feed.getGenre());
        serializer.attribute("", FeedParser.ATTR_FEED_MOUNT, feed.getMountPoint());
        serializer.attribute("", FeedParser.ATTR_FEED_BITRATE, feed.getBitrate());
        serializer.attribute("", FeedParser.ATTR_FEED_URL, feed.getUrl());
    }
}
