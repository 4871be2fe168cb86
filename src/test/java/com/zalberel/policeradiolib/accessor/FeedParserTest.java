/*
 * Tests XML feed parsing in two cases. A feed element with its county elements and relay is read
 * through a delegate that collects each parsed feed. A favorites list written by the serializer is
 * read back by the favorites parser with its dates and URLs intact. Both run under Robolectric
 * without the running app, so no server or service is set up.
 */
package com.zalberel.policeradiolib.accessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.policeradiolib.model.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {
    /**
     * The delegate receives each feed as it is parsed; collecting them in order lets tests check
     * count and order after parseFeeds returns.
     */
    private static List<Feed> parse(FeedParser parser, byte[] xml) throws Exception {
        List<Feed> feeds = new ArrayList<Feed>();
        parser.setDelegate(feeds::add);
        parser.parseFeeds(new ByteArrayInputStream(xml));
        return feeds;
    }

    @Test
    public void readsAFeedWithItsCountiesAndRelay() throws Exception {
        String xml = "<feeds><feed id=\"2001\" status=\"1\" listeners=\"850\" descr=\"NYPD\" genre=\"Public Safety\" mount=\"/ny\" bitrate=\"32\">"
                + "<county ctid=\"1855\" name=\"New York\" stid=\"36\" stateName=\"New York\" countryCode=\"US\" coid=\"1\" lat=\"40.78\" lon=\"-73.97\"/>"
                + "<county ctid=\"1843\" name=\"Kings\" stid=\"36\" stateName=\"New York\" countryCode=\"US\" coid=\"1\" lat=\"bad\" lon=\"-73.94\"/>"
                + "<relay host=\"relay.example\"/></feed></feeds>";

        List<Feed> feeds = parse(new FeedParser(), xml.getBytes(StandardCharsets.UTF_8));

        assertEquals(1, feeds.size());
        Feed feed = feeds.get(0);
        assertEquals("NYPD", feed.getName());
        assertEquals("relay.example", feed.getHost());
        assertEquals("http://relay.example/ny", feed.getUrl());
        List<Location> locations = feed.getLocations();
        assertEquals(2, locations.size());
        // The parser fills the country name with the country code here.
        assertEquals("US", locations.get(0).getCountryName());
        assertEquals("US", locations.get(0).getCountryCode());
        assertTrue(locations.get(0).hasCoordinates());
        assertEquals(40.78, locations.get(0).getLatitude(), 1e-9);
        assertFalse(locations.get(1).hasCoordinates());
    }

    @Test
    public void favoritesRoundTripKeepsFeedsAndDates() throws Exception {
        Feed dated = new Feed();
        dated.setRadioReferenceId("763");
        dated.setRadioReferenceStatus("1");
        dated.setListeners("301");
        dated.setName("Chicago Police");
        dated.setGenre("Public Safety");
        dated.setBitrate("16");
        dated.setMountPoint("/il_chicago_police2");
        dated.setDateAddedToFavorites(new Date(1000));
        Feed undated = new Feed();
        undated.setRadioReferenceId("1300");
        undated.setRadioReferenceStatus("1");
        undated.setListeners("1");
        undated.setName("Cook County Sheriff");
        undated.setGenre("Public Safety");
        undated.setBitrate("16");
        undated.setMountPoint("/il_cook");
        // Only the second feed has a host and only the first has a date, so the round trip covers
        // both URL branches and a missing date.
        undated.setHost("relay.example");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new FavoriteFeedSerializer().serialize(Arrays.asList(dated, undated), out);
        List<Feed> feeds = parse(new FavoriteFeedParser(), out.toByteArray());

        // Feed equality compares only RadioReference ids, so this checks ids and order; the
        // asserts that follow check dates and URLs.
        assertEquals(Arrays.asList(dated, undated), feeds);
        assertEquals(new Date(1000), feeds.get(0).getDateAddedToFavorites());
        assertEquals(FeedConstants.DEFAULT_HOST_NAME + "/il_chicago_police2", feeds.get(0).getUrl());
        assertNull(feeds.get(1).getDateAddedToFavorites());
        assertEquals("http://relay.example/il_cook", feeds.get(1).getUrl());
    }
}
