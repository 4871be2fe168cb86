/*
 * Keeps an in-memory list of popular feeds and a list of favorites, and runs a refresh of the full
 * feed list into FeedDatabase. Construction clears old cache files, then load() starts two
 * background downloads. Popular feeds replace the in-memory list and a broadcast follows. New
 * feeds are written to the database in batched transactions. Each finished download posts its own
 * repeat to a Handler twelve hours later, so both refresh cycles keep running; the new-feed cycle
 * only runs while the database is available. Favorites are read once from a private file and
 * rewritten in full after every add or remove. Browse and near-me queries go straight to
 * FeedDatabase.
 */
package com.zalberel.policeradiolib.accessor;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.zalberel.policeradiolib.model.Country;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.policeradiolib.model.Location;
import com.zalberel.policeradiolib.model.State;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads the popular, new and favorite feeds and keeps them refreshed periodically.
 *
 * @see FeedDatabase
 */
public class FeedManager {
    private static final String TAG = "FeedManager";
    private static final String FAVORITES_FILE_NAME = "favorite_feeds.xml";
    private static final String CACHED_FEEDS_FILE_NAME = "cached_feeds.xml";
    private static final String CACHED_FEEDS_TEMP_PREFIX = "tmp_feeds_";
    private static final String CACHED_FEEDS_TEMP_SUFFIX = ".xml";
    /**
     * Query for the top 50 feeds; the results are parsed into memory only and never stored in the
     * database.
     */
    private static final String URI_POPULAR_FEEDS = "http://api.radioreference.com/audio/?a=feeds&top=50&type=xml&key=YOUR_API_KEY";
    /**
     * Query for the full feed list; its results go into FeedDatabase rather than into a list held
     * here.
     */
    private static final String URI_NEW_FEEDS = "http://api.radioreference.com/audio/?a=feeds&type=xml&key=YOUR_API_KEY";
    /**
     * 12 h × 60 min × 60 s × 1000 = 43,200,000 ms, which fits in an int; this is the delay from
     * the end of one refresh to the start of the next.
     */
    private static final int AUTO_REFRESH_INTERVAL_MS = 12 * 60 * 60 * 1000;
    /**
     * Intent action sent after every popular-feed refresh, whether the download succeeded or not,
     * so receivers should read getPopularFeeds() again.
     */
    public static final String BROADCAST_POPULAR_FEEDS_CHANGED = "com.zalberel.policeradiolib.POPULAR_FEEDS_CHANGED";
    private Context applicationContext;
    private FeedDatabase feedDatabase;
    /**
     * Replaced as a whole on the main thread when a refresh succeeds and never edited in place, so
     * views handed out earlier keep showing the old list.
     */
    private List<Feed> popularFeeds;
    /**
     * Edited in place by add and remove; replaced by loadFavoriteFeeds and unload.
     */
    private List<Feed> favoriteFeeds;
    /**
     * Created with new Handler() in the constructor, so it is bound to the constructing thread's
     * Looper, which that thread must have; the repeat runnables run on that thread.
     */
    private Handler handler;
    /**
     * True from the start of a new-feed refresh until its onPostExecute; it stays false when the
     * database was unavailable and no task began.
     */
    private boolean refreshingAllFeeds;
    private boolean refreshingPopularFeeds;
    private boolean loaded;

    public FeedManager(Context applicationContext) {
        this.applicationContext = applicationContext;

        this.handler = new Handler();

        // Remove any feed cache files left over from earlier runs.
        this.deleteAllCacheFiles();
        // Both lists start empty, so getPopularFeeds returns an empty list until the first popular
        // download completes.
        this.popularFeeds = new ArrayList<Feed>();
        this.favoriteFeeds = new ArrayList<Feed>();

        // The database must exist before load(), because the new-feed refresh checks its
        // availability straight away.
        this.feedDatabase = new FeedDatabase(applicationContext);
        // The repeat runnables are field initializers, which run before the constructor body, so
        // they already exist when the refresh tasks later post them.
        this.load();
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Main entry point for when the application is starting up. Starts refreshing
     * the popular and new feeds in the background and loads the favorite feeds.
     */
    public void load() {
        // Both refreshes only start AsyncTasks and return at once, so loaded is set to true before
        // either download has finished.
        this.refreshPopularFeedsAsync();
        this.refreshNewFeedsAsync();
        this.loadFavoriteFeeds();
        this.loaded = true;
    }

    /**
     * Clears only the in-memory lists and the flag; the favorites file and the database stay as
     * they are, so a later load() reads the favorites back.
     */
    public void unload() {
        this.popularFeeds = new ArrayList<Feed>();
        this.favoriteFeeds = new ArrayList<Feed>();
        this.loaded = false;
    }

    public boolean isRefreshingAllFeeds() {
        return this.refreshingAllFeeds;
    }

    public boolean isRefreshingPopularFeeds() {
        return this.refreshingPopularFeeds;
    }

    /**
     * Returns true if the feed database is available.
     *
     * @return True if the feed database is available
     */
    public boolean isFeedDatabaseAvailable() {
        return this.feedDatabase.isAvailable();
    }

    /**
     * Returns the list of all countries containing feeds.
     *
     * @return List of Country objects
     */
    public List<Country> getCountries() {
        return this.feedDatabase.listCountries();
    }

    /**
     * Returns the list of states with the specified country ID containing feeds.
     *
     * @param countryId The country ID
     * @return List of State objects
     */
    public List<State> getStatesWithCountryId(String countryId) {
        return this.feedDatabase.listStatesWithCountryId(countryId);
    }

    /**
     * Returns the list of feeds with the specified state ID.
     *
     * @param stateId The state ID
     * @return The list of feeds with the specified state ID
     */
    public List<Feed> getFeedsWithStateId(String stateId) {
        return this.feedDatabase.listFeedsWithStateId(stateId);
    }

    /**
     * Returns the list of feeds near the specified lat/lng. Feed objects will be sorted
     * into nearest order based on the distance between the lat/lng and the feed's
     * coordinates.
     *
     * @param latitude  The latitude of the center point
     * @param longitude The longitude of the center point
     * @return The feeds near the point, nearest first
     */
    public List<Feed> getFeedsNearMe(double latitude, double longitude) {
        // Sort the feeds into ascending order based on how far their nearest location
        // is from the given point. Feeds without coordinates sort towards the end.
        List<Feed> feedsWithinBounds = new ArrayList<Feed>(this.feedDatabase.listFeedsNearPosition(latitude, longitude));
        // The database result is copied first so sorting never reorders the list it returned;
        // distances are recomputed on every comparison, about n log n times for n feeds.
        Collections.sort(feedsWithinBounds, new Comparator<Feed>() {
            public int compare(Feed feed1, Feed feed2) {
                double distance1 = FeedManager.this.distanceToNearestLocation(feed1, latitude, longitude);
                double distance2 = FeedManager.this.distanceToNearestLocation(feed2, latitude, longitude);

                if (distance1 < distance2) {
                    return (-1);
                }
                if (distance1 == distance2) {
                    return (0);
                }

                return 1;
            }
        });

        return feedsWithinBounds;
    }

    /**
     * Returns a flat distance in degrees, treating latitude and longitude as x and y. For the
     * point (0,0) and a location at (3,4), the squared sum is 25 and the result is 5. Squared
     * values are compared so the square root is taken only once.
     */
    private double distanceToNearestLocation(Feed feed, double latitude, double longitude) {
        double shortestDistance = Double.MAX_VALUE;
        List<Location> locations = feed.getLocations();
        if (locations != null) {
            int numLocations = locations.size();
            for (int i = 0; i < numLocations; ++i) {
                Location location = locations.get(i);
                if (location.hasCoordinates()) {
                    double distance = (latitude - location.getLatitude()) * (latitude - location.getLatitude()) +
                             (longitude - location.getLongitude()) * (longitude - location.getLongitude());
                    if (distance < shortestDistance) shortestDistance = distance;
                }
            }

            // If locations exist but none has coordinates, this gives sqrt(Double.MAX_VALUE),
            // about 1.3e154, so such feeds sort after every located feed but before feeds with no
            // location list.
            shortestDistance = Math.sqrt(shortestDistance);
            return (shortestDistance);
        }
        else {
            // No locations, so the feed is treated as infinitely far away
            return shortestDistance;
        }
    }

    /**
     * Get a list of the most popular feeds.
     *
     * @return A list of the most popular feeds
     */
    public List<Feed> getPopularFeeds() {
        // Read-only view of the current list object; after a refresh swaps in a new list, a view
        // taken earlier still shows the old feeds.
        return Collections.unmodifiableList(this.popularFeeds);
    }

    public List<Feed> getFavoriteFeeds() {
        // The view reflects later adds and removes, since those edit this same list.
        return Collections.unmodifiableList(this.favoriteFeeds);
    }

    public void addFavoriteFeed(Feed feed) {
        // Stamps the time, appends and rewrites the file at once; nothing checks for duplicates,
        // so a feed added twice appears twice.
        feed.setDateAddedToFavorites(new Date());
        this.favoriteFeeds.add(feed);
        this.storeFavoriteFeeds();
    }

    public void removeFavoriteFeed(Feed feed) {
        feed.setDateAddedToFavorites(null);
        // List.remove(Object) drops only the first element equal to the feed, as judged by
        // Feed.equals.
        this.favoriteFeeds.remove(feed);
        this.storeFavoriteFeeds();
    }

    private void loadFavoriteFeeds() {
        // Favorite feeds are not touched when refreshing so
        // they are loaded once and kept in memory
        File file = this.applicationContext.getFileStreamPath(FeedManager.FAVORITES_FILE_NAME);
        // With no file yet, favorites stay as they are, which is empty after construction.
        if (file.exists()) {
            FileInputStream fis = null;

            try {
                fis = new FileInputStream(file);

                // Feeds are gathered in a local list and swapped in only after the whole file
                // parses, so a parse failure leaves the current favorites unchanged.
                final List<Feed> feeds = new ArrayList<Feed>();
                FavoriteFeedParser parser = new FavoriteFeedParser();
                parser.setDelegate(new FeedParser.Delegate() {
                    public void addFeed(Feed feed) {
                        feeds.add(feed);
                    }
                });

                parser.parseFeeds(fis);
                this.favoriteFeeds = feeds;
            }
            catch (Exception e) {
                Log.e(FeedManager.TAG, "Failed to load favorite feeds", e);
            }
            finally {
                this.closeInputStream(fis);
            }
        }
    }

    private void storeFavoriteFeeds() {
        FavoriteFeedSerializer serializer = new FavoriteFeedSerializer();
        FileOutputStream fos = null;

        // The full list is written every time, beside the favorites file, and moved over it only
        // once complete, so a failed write keeps the favorites stored before.
        String partFileName = FeedManager.FAVORITES_FILE_NAME + ".part";
        try {
            fos = this.applicationContext.openFileOutput(partFileName, Context.MODE_PRIVATE);
            serializer.serialize(this.favoriteFeeds, fos);
            this.applicationContext.getFileStreamPath(partFileName).renameTo(this.applicationContext.getFileStreamPath(FeedManager.FAVORITES_FILE_NAME));
        }
        catch (Exception e) {
            // A failure is only logged, while the in-memory list already holds the change, so
            // memory and file differ until the next successful store.
            Log.e(FeedManager.TAG, "Failed to store favorite feeds", e);
        }
        finally {
            this.closeOutputStream(fos);
        }
    }

    /**
     * The close helpers swallow any exception, so a finally block can call them with a null stream
     * or one that failed part way.
     */
    private void closeInputStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            }
            catch (Exception e) {
                // Doesn't matter if they fail
            }
        }
    }

    private void closeOutputStream(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            }
            catch (Exception e) {
                // Doesn't matter if they fail
            }
        }
    }

    /**
     * Deletes cached_feeds.xml and every file named tmp_feeds_*.xml in the app's files directory.
     * A name such as tmp_feeds_1.xml is removed, while favorite_feeds.xml does not match the
     * filter and survives.
     */
    private void deleteAllCacheFiles() {
        File cacheDirectory = this.applicationContext.getFilesDir();
        File oldCacheFile = new File(cacheDirectory, FeedManager.CACHED_FEEDS_FILE_NAME);
        this.deleteCacheFile(oldCacheFile);
        File[] tempCacheFiles = cacheDirectory.listFiles(new FilenameFilter() {
            public boolean accept(File directory, String filename) {
                return (filename.startsWith(FeedManager.CACHED_FEEDS_TEMP_PREFIX) && filename.endsWith(FeedManager.CACHED_FEEDS_TEMP_SUFFIX));
            }
        });
        int numFiles = tempCacheFiles.length;
        for (int i = 0; i < numFiles; ++i) {
            File file = tempCacheFiles[i];
            this.deleteCacheFile(file);
        }
    }

    private void deleteCacheFile(File cacheFile) {
        if (cacheFile != null && cacheFile.exists()) {
            try {
                // File.delete usually reports failure by returning false; the catch only handles
                // thrown errors such as a SecurityException.
                cacheFile.delete();
            } catch (Exception e) {
                Log.w(FeedManager.TAG, "Failed to delete old feed cache file: " + cacheFile.getName(), e);
            }
        }
    }

    private void refreshNewFeedsAsync() {
        // When the database is unavailable, no task runs and nothing is posted, so no automatic
        // attempt follows from this call.
        if (!this.feedDatabase.isAvailable()) {
            Log.w(FeedManager.TAG, "Skipping refresh of new feeds because database is not available");
        } else {
            Log.d(FeedManager.TAG, "Started refreshing new feeds");
            // Taken before the download starts and passed to the cleanup step, which runs only
            // after every batch has been committed.
            final long startTime = System.currentTimeMillis();
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... unused) {
                    boolean result;

                    try {
                        // Reload all feeds from RadioReference.com into the database, in batches of 100
                        final List<Feed> pendingFeeds = new ArrayList<Feed>(100);
                        FeedManager.this.loadRemoteFeeds(URI_NEW_FEEDS, new FeedParser.Delegate() {
                            @Override
                            public void addFeed(Feed feed) {
                                pendingFeeds.add(feed);

                                // Each full batch of 100 is written in one transaction on the
                                // background thread while parsing continues. With 250 feeds, two
                                // batches commit here and the last 50 commit after the parse.
                                if (pendingFeeds.size() == 100) {
                                    FeedManager.this.feedDatabase.beginTransaction();
                                    for (Feed pendingFeed : pendingFeeds) {
                                        FeedManager.this.feedDatabase.storeFeed(pendingFeed);
                                    }
                                    FeedManager.this.feedDatabase.commit();
                                    pendingFeeds.clear();
                                }
                            }
                        });

                        // Writes the final partial batch; a total that is an exact multiple of 100
                        // leaves nothing for this step.
                        if (pendingFeeds.size() > 0) {
                            FeedManager.this.feedDatabase.beginTransaction();
                            for (Feed pendingFeed : pendingFeeds) {
                                FeedManager.this.feedDatabase.storeFeed(pendingFeed);
                            }
                            FeedManager.this.feedDatabase.commit();
                            pendingFeeds.clear();
                        }

                        // Reached only if the download, the parse and every batch succeeded; any
                        // exception jumps past this step to the catch.
                        FeedManager.this.feedDatabase.beginTransaction();
                        FeedManager.this.feedDatabase.cleanupFeedsOlderThan(startTime);
                        FeedManager.this.feedDatabase.commit();
                        result = true;
                    }
                    catch (Exception e) {
                        Log.w(FeedManager.TAG, "Failed to load new feeds from server", e);
                        FeedManager.this.feedDatabase.rollback();
                        result = false;
                    }

                    return (result);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // Runs on the main thread whether the refresh succeeded or failed, so after a
                    // failure the next attempt waits the full twelve hours.
                    FeedManager.this.refreshingAllFeeds = false;
                    FeedManager.this.handler.postDelayed(FeedManager.this.refreshNewFeedsRunnable, AUTO_REFRESH_INTERVAL_MS);

                    long elapsedTime = System.currentTimeMillis() - startTime;
                    Log.d(FeedManager.TAG, "Finished refreshing new feeds, elapsed time = " + elapsedTime + " ms");
                }
            };
            // Set before execute, so the flag is already true when this method returns.
            this.refreshingAllFeeds = true;

            task.execute();
        }
    }

    private void refreshPopularFeedsAsync() {
        AsyncTask<Void, Void, List<Feed>> task = new AsyncTask<Void, Void, List<Feed>>() {
            @Override
            protected List<Feed> doInBackground(Void... unused) {
                List<Feed> popularFeeds;

                try {
                    // Load the popular feeds from RadioReference.com into memory
                    popularFeeds = new ArrayList<Feed>();
                    final List<Feed> feeds = popularFeeds;
                    FeedManager.this.loadRemoteFeeds(URI_POPULAR_FEEDS, new FeedParser.Delegate() {
                        @Override
                        public void addFeed(Feed feed) {
                            feeds.add(feed);
                        }
                    });
                } catch (Exception e) {
                    Log.w(FeedManager.TAG, "Failed to load popular feeds from server", e);
                    // Null marks a failure, so onPostExecute keeps the previous list instead of
                    // showing an empty or partial one.
                    popularFeeds = null;
                }

                return (popularFeeds);
            }

            @Override
            protected void onPostExecute(List<Feed> feeds) {
                if (feeds != null) {
                    // The swap happens on the main thread, so readers on that thread never see a
                    // list that is still being filled.
                    FeedManager.this.popularFeeds = feeds;
                }

                FeedManager.this.refreshingPopularFeeds = false;
                // The broadcast goes out even when the download failed and the list is unchanged.
                FeedManager.this.applicationContext.sendBroadcast(new Intent(BROADCAST_POPULAR_FEEDS_CHANGED));
                FeedManager.this.handler.postDelayed(FeedManager.this.refreshPopularRunnable, AUTO_REFRESH_INTERVAL_MS);
            }
        };
        this.refreshingPopularFeeds = true;

        task.execute();
    }

    /**
     * Runs synchronously on the calling thread with a new client each time, calling the delegate
     * for each feed as the response is parsed. Checked HTTP exceptions become
     * FeedRuntimeException, so callers only need to handle one unchecked type.
     */
    private void loadRemoteFeeds(String uri, FeedParser.Delegate parserDelegate) {
        try {
            HttpGet request = new HttpGet(uri);
            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.execute(request, this.createFeedHandler(parserDelegate));
        } catch (ClientProtocolException e) {
            throw new FeedRuntimeException("HTTP request failed", e);
        } catch (IOException e) {
            throw new FeedRuntimeException("HTTP connection failed", e);
        }

    }

    private ResponseHandler<Boolean> createFeedHandler(final FeedParser.Delegate parserDelegate) {
        return new ResponseHandler<Boolean>() {
            @Override
            public Boolean handleResponse(HttpResponse response) {
                int statusCode = response.getStatusLine().getStatusCode();
                // Integer division keeps only the status class: 200 and 204 give 2 and pass, while
                // 304 gives 3 and 404 gives 4, and both of those throw.
                if (statusCode / 100 != 2) {
                    throw new FeedRuntimeException("Bad HTTP status code: " + statusCode, null);
                }

                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    throw new FeedRuntimeException("Missing HTTP response entity", null);
                }

                InputStream is;
                try {
                    is = entity.getContent();
                } catch (Exception e) {
                    throw new FeedRuntimeException("Failed to get HTTP response", e);
                }

                try {
                    FeedParser parser = new FeedParser();
                    parser.setDelegate(parserDelegate);
                    // The delegate is called during this parse, on the same background thread,
                    // once for each closed feed element.
                    parser.parseFeeds(is);
                    FeedManager.this.closeInputStream(is);
                    // The handler either returns true or throws, and the callers ignore the
                    // Boolean, so only a thrown exception signals failure.
                    return (true);
                } catch (XmlPullParserException e) {
                    throw new FeedRuntimeException("Failed to parse response as XML", e);
                } catch (IOException e) {
                    throw new FeedRuntimeException("I/O exception while parsing XML response", e);
                }
            }
        };

    }

    /**
     * Posted by onPostExecute twelve hours after each refresh; it starts the next refresh, which
     * posts this runnable again, so the cycle continues.
     */
    private Runnable refreshNewFeedsRunnable = new Runnable() {
        @Override
        public void run() {
            FeedManager.this.refreshNewFeedsAsync();
        }
    };

    /**
     * Same cycle as above, for the popular feeds.
     */
    private Runnable refreshPopularRunnable = new Runnable() {
        @Override
        public void run() {
            FeedManager.this.refreshPopularFeedsAsync();
        }
    };
}
