/*
 * Walks a feed XML document with a pull parser. It builds a Feed at each feed start tag and a
 * Location at each county start tag, and hands each finished Feed to the delegate when the feed's
 * end tag arrives. The feed and location fields carry state across events, so one instance parses
 * one document at a time, and county and relay elements must sit inside a feed. A relay host
 * replaces the feed's URL with one built from that host and the mount point. The begin and end
 * handlers are protected so a subclass can handle more elements.
 */
package com.zalberel.policeradiolib.accessor;

import android.util.Log;

import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.policeradiolib.model.Location;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class FeedParser {
    private static final String TAG = "FeedParser";
    /**
     * These element and attribute names are shared with FeedSerializer, so files it writes are
     * read back with the same keys.
     */
    public static final String ELEMENT_FEEDS = "feeds";
    public static final String ELEMENT_FEED = "feed";
    public static final String ELEMENT_COUNTY = "county";
    public static final String ELEMENT_RELAY = "relay";
    public static final String ATTR_FEED_ID = "id";
    public static final String ATTR_FEED_STATUS = "status";
    public static final String ATTR_FEED_LISTENERS = "listeners";
    public static final String ATTR_FEED_NAME = "descr";
    public static final String ATTR_FEED_GENRE = "genre";
    public static final String ATTR_FEED_MOUNT = "mount";
    public static final String ATTR_FEED_BITRATE = "bitrate";
    public static final String ATTR_FEED_URL = "serializedUrl";
    public static final String ATTR_COUNTY_ID = "ctid";
    public static final String ATTR_COUNTY_NAME = "name";
    public static final String ATTR_COUNTY_DETAILS = "countyDetails";
    public static final String ATTR_STATE_ID = "stid";
    public static final String ATTR_STATE_CODE = "stateCode";
    public static final String ATTR_STATE_NAME = "stateName";
    public static final String ATTR_COUNTRY_NAME = "countryCode";
    public static final String ATTR_COUNTRY_CODE = "countryCode";
    public static final String ATTR_COUNTRY_ID = "coid";
    public static final String ATTR_LATITUDE = "lat";
    public static final String ATTR_LONGITUDE = "lon";
    public static final String ATTR_RELAY_HOST = "host";
    /**
     * Must be set before parsing, because every closed feed element calls it.
     */
    private Delegate delegate;
    /**
     * The Feed being built between a feed's start and end tags; null outside one.
     */
    private Feed feed;
    private Location location;

    interface Delegate {
        public void addFeed(Feed feed);
    }

    public Delegate getDelegate() {
        return this.delegate;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void parseFeeds(InputStream is) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        // A null encoding lets the pull parser detect the encoding from the stream itself.
        parser.setInput(is, null);
        this.parseFeeds(parser);
    }

    public void parseFeeds(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Resetting the state lets one instance parse another document after finishing the first.
        this.feed = null;
        this.location = null;

        String currentText = null;
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Cleared on each start tag, so an end tag receives only the text read after
                    // the most recent start tag. If a parent has text, then an empty child, then
                    // more text, the child gets null and the parent gets only the later text.
                    currentText = null;
                    this.handleBeginElement(parser);
                    break;

                case XmlPullParser.TEXT:
                    currentText = parser.getText();
                    break;

                case XmlPullParser.END_TAG:
                    // The text is passed on for subclasses; the handler here ignores it.
                    this.handleEndElement(parser, currentText);
                    break;
            }
        }
    }

    protected void handleBeginElement(XmlPullParser parser) {
        String elementName = parser.getName();
        // The root feeds element and any unknown element are ignored.
        if (!FeedParser.ELEMENT_FEEDS.equals(elementName)) {
            if (FeedParser.ELEMENT_FEED.equals(elementName)) {
                this.feed = new Feed();
                // Each attribute is stored as the raw string read, or null when the attribute is
                // absent.
                this.feed.setRadioReferenceId(parser.getAttributeValue(null, ATTR_FEED_ID));
                this.feed.setRadioReferenceStatus(parser.getAttributeValue(null, ATTR_FEED_STATUS));
                this.feed.setListeners(parser.getAttributeValue(null, ATTR_FEED_LISTENERS));
                this.feed.setName(parser.getAttributeValue(null, ATTR_FEED_NAME));
                this.feed.setGenre(parser.getAttributeValue(null, ATTR_FEED_GENRE));
                this.feed.setMountPoint(parser.getAttributeValue(null, ATTR_FEED_MOUNT));
                this.feed.setBitrate(parser.getAttributeValue(null, ATTR_FEED_BITRATE));
                this.feed.setUrl(parser.getAttributeValue(null, ATTR_FEED_URL));
            } else if (FeedParser.ELEMENT_COUNTY.equals(elementName)) {
                this.location = new Location();
                this.location.setCountyId(parser.getAttributeValue(null, ATTR_COUNTY_ID));
                this.location.setCountyName(parser.getAttributeValue(null, ATTR_COUNTY_NAME));
                this.location.setCountyDetails(parser.getAttributeValue(null, ATTR_COUNTY_DETAILS));
                this.location.setStateId(parser.getAttributeValue(null, ATTR_STATE_ID));
                this.location.setStateCode(parser.getAttributeValue(null, ATTR_STATE_CODE));
                this.location.setStateName(parser.getAttributeValue(null, ATTR_STATE_NAME));
                this.location.setCountryName(parser.getAttributeValue(null, ATTR_COUNTRY_NAME));
                this.location.setCountryCode(parser.getAttributeValue(null, ATTR_COUNTRY_CODE));
                this.location.setCountryId(parser.getAttributeValue(null, ATTR_COUNTRY_ID));

                String latitudeString = parser.getAttributeValue(null, ATTR_LATITUDE);
                String longitudeString = parser.getAttributeValue(null, ATTR_LONGITUDE);
                boolean hasLatitude = (latitudeString != null && latitudeString.length() > 0);
                boolean hasLongitude = (longitudeString != null && longitudeString.length() > 0);

                // Coordinates are set only when both values are non-empty and both parse; both
                // parses come before either setter, so one bad value leaves the location with
                // neither.
                if (hasLatitude && hasLongitude) {
                    try {
                        double latitude = Double.parseDouble(latitudeString);
                        double longitude = Double.parseDouble(longitudeString);
                        this.location.setLatitude(latitude);
                        this.location.setLongitude(longitude);
                    }
                    catch (NumberFormatException e) {
                        Log.w(TAG, "Unable to parse coordinates (" + latitudeString + ", " + longitudeString + ") for feed: " + this.feed.getRadioReferenceId());
                    }
                }
            } else if (FeedParser.ELEMENT_RELAY.equals(elementName)) {
                String relayHost = parser.getAttributeValue(null, ATTR_RELAY_HOST);
                if (relayHost != null && relayHost.length() > 0) {
                    // If a feed lists several relays, the last one with a host wins.
                    this.feed.setHost(relayHost);
                    // The URL is rebuilt from the mount point read at the feed's start tag and
                    // replaces the url attribute read there.
                    this.feed.setUrl("http://" + relayHost + this.feed.getMountPoint());
                }
            }
        }
    }

    protected void handleEndElement(XmlPullParser parser, String text) {
        String elementName = parser.getName();
        if (!FeedParser.ELEMENT_FEEDS.equals(elementName)) {
            if (FeedParser.ELEMENT_FEED.equals(elementName)) {
                // Closing a feed hands it to the delegate and clears the field; closing a county
                // attaches the location to the current feed.
                this.delegate.addFeed(this.feed);
                this.feed = null;
            } else if (FeedParser.ELEMENT_COUNTY.equals(elementName)) {
                this.feed.addLocation(this.location);
                this.location = null;
            }
        }
    }

    /**
     * Lets a subclass reach the feed under construction from its own element handlers.
     */
    protected Feed getCurrentFeed() {
        return (this.feed);
    }
}
