/*
 * Stores feeds and their locations in a SQLite file copied once from a bundled raw resource, and
 * answers browse queries by country, state and nearness to a position. Three tables are kept:
 * feeds, locations, and feedlocations linking the two. storeFeed upserts all three and stamps
 * every row with the current time, and cleanupFeedsOlderThan deletes rows stamped before a cutoff,
 * so storing a fresh batch and then cleaning drops whatever the batch did not refresh. Every
 * public method except isAvailable dereferences the database field, which is null when loading
 * failed, so callers check isAvailable first.
 */
package com.zalberel.policeradiolib.accessor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.model.Country;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.policeradiolib.model.Location;
import com.zalberel.policeradiolib.model.State;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeedDatabase {

	private static final String TAG = "FeedDatabase";
	
	private static final String DATABASE_NAME = "feeds.db";
	
	private static final String TABLE_FEEDS = "feeds";
	private static final String COLUMN_FEED_ID = "id";
	private static final String COLUMN_FEED_NAME = "name";
	private static final String COLUMN_FEED_STATUS = "status";
	private static final String COLUMN_FEED_LISTENER_COUNT = "listenerCount";
	private static final String COLUMN_FEED_GENRE = "genre";
	private static final String COLUMN_FEED_BITRATE = "bitrate";
	private static final String COLUMN_FEED_HOST = "host";
	private static final String COLUMN_FEED_MOUNT_POINT = "mountPoint";
	private static final String COLUMN_FEED_LAST_MODIFIED = "lastmodified";
	
	private static final String TABLE_LOCATIONS = "locations";
	private static final String COLUMN_LOCATION_ID = "id";
	private static final String COLUMN_LOCATION_NAME = "name";
	private static final String COLUMN_LOCATION_STATE_ID = "stateId";
	private static final String COLUMN_LOCATION_STATE_CODE = "stateCode";
	private static final String COLUMN_LOCATION_STATE_NAME = "stateName";
	private static final String COLUMN_LOCATION_COUNTRY_ID = "countryId";
	private static final String COLUMN_LOCATION_COUNTRY_CODE = "countryCode";
	private static final String COLUMN_LOCATION_COUNTRY_NAME = "countryName";
	private static final String COLUMN_LOCATION_DETAILS = "details";
	private static final String COLUMN_LOCATION_LAST_MODIFIED = "lastmodified";
	private static final String COLUMN_LOCATION_LATITUDE = "latitude";
	private static final String COLUMN_LOCATION_LONGITUDE = "longitude";
	
	private static final String TABLE_FEEDLOCATIONS = "feedlocations";
	private static final String COLUMN_FEEDLOCATION_FEED_ID = "feedId";
	private static final String COLUMN_FEEDLOCATION_LOCATION_ID = "locationId";
	private static final String COLUMN_FEEDLOCATION_LAST_MODIFIED = "lastmodified";
	
	private Context applicationContext;
	/**
	 * Null when loadDatabase failed; every query and write method assumes it is set.
	 */
	private SQLiteDatabase database;
	
	/**
	 * Opens the database, copying it first if needed, on the calling thread, so construction does
	 * file I/O.
	 */
	public FeedDatabase(Context applicationContext) {
		this.applicationContext = applicationContext;
		loadDatabase();
	}
	
	public boolean isAvailable() {
		return database != null;
	}
	
	public void beginTransaction() {
		database.beginTransaction();
	}
	
	/**
	 * Only acts when a transaction is open, so calling it without beginTransaction does nothing
	 * instead of throwing.
	 */
	public void commit() {
		if (database.inTransaction()) {
			database.setTransactionSuccessful();
			database.endTransaction();
		}
	}
	
	/**
	 * Ending without setTransactionSuccessful discards every change made since beginTransaction.
	 */
	public void rollback() {
		if (database.inTransaction()) {
			database.endTransaction();
		}
	}
	
	/**
	 * The writes are not bracketed here; callers wrap them in beginTransaction and commit to make
	 * them atomic. replaceOrThrow throws on failure, leaving the rows written before it in place.
	 * A location shared with other feeds is overwritten with this feed's copy.
	 */
	public void storeFeed(Feed feed) {
		addOrReplaceFeed(feed);
		List<Location> locations = feed.getLocations();
		for (Location location : locations) {
			addOrReplaceLocation(location);
			addOrReplaceFeedLocation(feed, location);
		}
	}
	
	/**
	 * Each table is filtered by its own lastmodified stamp, and link rows are removed first. For
	 * example, a cutoff of 1000 deletes rows stamped 999 but keeps rows stamped 1000.
	 */
	public void cleanupFeedsOlderThan(long millisSinceEpoch) {
		deleteFeedLocationsOlderThan(millisSinceEpoch);
		deleteFeedsOlderThan(millisSinceEpoch);
		deleteLocationsOlderThan(millisSinceEpoch);
	}
	
	/**
	 * The inner join drops countries with no linked feed. COUNT DISTINCT counts a feed once even
	 * when it covers several counties of one country. Only id, code and feed count are filled in,
	 * and the results are sorted busiest first.
	 */
	public List<Country> listCountries() {
		List<Country> countries = new ArrayList<Country>();
		
		final String sql = "SELECT l." + COLUMN_LOCATION_COUNTRY_ID + ", " +
				"l." + COLUMN_LOCATION_COUNTRY_CODE + ", " +
				"COUNT(DISTINCT " + TABLE_FEEDLOCATIONS + "." + COLUMN_FEEDLOCATION_FEED_ID + ") AS feedCount " +
				"FROM " + TABLE_LOCATIONS + " l " +
				"INNER JOIN " + TABLE_FEEDLOCATIONS + " " +
				"ON " + TABLE_FEEDLOCATIONS + "." + COLUMN_FEEDLOCATION_LOCATION_ID + " = l." + COLUMN_LOCATION_ID + " " +
				"GROUP BY l." + COLUMN_LOCATION_COUNTRY_ID + ", l." + COLUMN_LOCATION_COUNTRY_CODE + " " +
				"ORDER BY feedCount DESC";
		
		Cursor cursor = database.rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				Country country = new Country();
				country.setId(cursor.getString(0));
				country.setCode(cursor.getString(1));
				country.setFeedCount(cursor.getInt(2));
				countries.add(country);
			}
		} finally {
			closeCursor(cursor);
		}
		
		return Collections.unmodifiableList(countries);
	}
	
	/**
	 * Groups the same way as listCountries but per state within one country, ordered by state
	 * name. A feed spanning two states counts once in each.
	 */
	public List<State> listStatesWithCountryId(String countryId) {
		List<State> states = new ArrayList<State>();
		
		final String sql = "SELECT l." + COLUMN_LOCATION_STATE_ID + ", " +
				"l." + COLUMN_LOCATION_STATE_NAME + ", " +
				"COUNT(DISTINCT " + TABLE_FEEDLOCATIONS + "." + COLUMN_FEEDLOCATION_FEED_ID + ") AS feedCount " +
				"FROM " + TABLE_LOCATIONS + " l " +
				"INNER JOIN " + TABLE_FEEDLOCATIONS + " " +
				"ON " + TABLE_FEEDLOCATIONS + "." + COLUMN_FEEDLOCATION_LOCATION_ID + " = l." + COLUMN_LOCATION_ID + " " +
				"WHERE l." + COLUMN_LOCATION_COUNTRY_ID + "=? " +
				"GROUP BY l." + COLUMN_LOCATION_STATE_ID + ", l." + COLUMN_LOCATION_STATE_NAME + " " +
				"ORDER BY l." + COLUMN_LOCATION_STATE_NAME;
		
		Cursor cursor = database.rawQuery(sql, new String[] {countryId});
		try {
			while (cursor.moveToNext()) {
				State state = new State();
				state.setId(cursor.getString(0));
				state.setName(cursor.getString(1));
				state.setFeedCount(cursor.getInt(2));
				states.add(state);
			}
		} finally {
			closeCursor(cursor);
		}
		
		return Collections.unmodifiableList(states);
	}
		
	/**
	 * The subquery gathers the ids of feeds linked to any county in the state. Because of this, a
	 * feed covering several of those counties still appears only once. The cursor reads columns by
	 * position 0 to 7, which must follow the SELECT order.
	 */
	public List<Feed> listFeedsWithStateId(String stateId) {
		List<Feed> feeds = new ArrayList<Feed>();
	
		final String sql = "SELECT f." + COLUMN_FEED_ID + ", " +
				"f." + COLUMN_FEED_NAME + ", " +
				"f." + COLUMN_FEED_STATUS + ", " +
				"f." + COLUMN_FEED_LISTENER_COUNT + ", " +
				"f." + COLUMN_FEED_GENRE + ", " +
				"f." + COLUMN_FEED_BITRATE + ", " +
				"f." + COLUMN_FEED_HOST + ", " + 
				"f." + COLUMN_FEED_MOUNT_POINT + " " +
				"FROM " + TABLE_FEEDS + " f " +
				"WHERE f." + COLUMN_FEED_ID + " IN " +
				"(SELECT " + COLUMN_FEEDLOCATION_FEED_ID + " FROM " +
				TABLE_FEEDLOCATIONS + " " +
				"INNER JOIN " + TABLE_LOCATIONS + " " +
				"ON " + TABLE_FEEDLOCATIONS + "." + COLUMN_FEEDLOCATION_LOCATION_ID + "=" + TABLE_LOCATIONS + "." + COLUMN_LOCATION_ID + " " +
				"WHERE " + TABLE_LOCATIONS + "." + COLUMN_LOCATION_STATE_ID + "=?) " +
				"ORDER BY f." + COLUMN_FEED_NAME;
		
		Cursor cursor = database.rawQuery(sql, new String[] {stateId});
		try {
			while (cursor.moveToNext()) {
				Feed feed = new Feed();
				feed.setRadioReferenceId(cursor.getString(0));
				feed.setName(cursor.getString(1));
				feed.setRadioReferenceStatus(cursor.getString(2));
				feed.setListeners(cursor.getString(3));
				feed.setGenre(cursor.getString(4));
				feed.setBitrate(cursor.getString(5));
				feed.setHost(cursor.getString(6));
				feed.setMountPoint(cursor.getString(7));
				feeds.add(feed);
			}
		} finally {
			closeCursor(cursor);
		}
		
		return Collections.unmodifiableList(feeds);
	}
	
	/**
	 * For each feed, the query keeps the smallest scaled squared difference over all its
	 * locations. It then returns the 100 lowest, with ties broken by listener count descending. At
	 * latitude 60 the factor is 0.25, so a county one degree of longitude away scores 0.25 and
	 * ranks ahead of one a degree of latitude away, which scores 1. The score only ranks results
	 * and is not a distance.
	 */
	public List<Feed> listFeedsNearPosition(double latitude, double longitude) {
		List<Feed> feeds = new ArrayList<Feed>();
		
		final String sql = "SELECT f." + COLUMN_FEED_ID + ", " +
				"f." + COLUMN_FEED_NAME + ", " +
				"f." + COLUMN_FEED_STATUS + ", " +
				"f." + COLUMN_FEED_LISTENER_COUNT + ", " +
				"f." + COLUMN_FEED_GENRE + ", " +
				"f." + COLUMN_FEED_BITRATE + ", " +
				"f." + COLUMN_FEED_HOST + ", " + 
				"f." + COLUMN_FEED_MOUNT_POINT + ", " +
				"MIN((? - " + TABLE_LOCATIONS + "." + COLUMN_LOCATION_LATITUDE + ") * " +
				"(? - " + TABLE_LOCATIONS + "." + COLUMN_LOCATION_LATITUDE + ") + " +
				"(? - " + COLUMN_LOCATION_LONGITUDE + ") * " +
				"(? - " + COLUMN_LOCATION_LONGITUDE + ") * ?) proximity " +
				"FROM " + TABLE_FEEDS + " f " +
				"INNER JOIN " + TABLE_FEEDLOCATIONS + " " +
				"ON f." + COLUMN_FEED_ID + "=" + TABLE_FEEDLOCATIONS + "." + COLUMN_FEEDLOCATION_FEED_ID + " " +
				"INNER JOIN " + TABLE_LOCATIONS + " " +
				"ON " + TABLE_FEEDLOCATIONS + "." + COLUMN_FEEDLOCATION_LOCATION_ID + "=" + TABLE_LOCATIONS + "." + COLUMN_LOCATION_ID + " " +
				"GROUP BY " + TABLE_FEEDLOCATIONS + "." + COLUMN_FEEDLOCATION_FEED_ID + " " +
				"ORDER BY proximity, f." + COLUMN_FEED_LISTENER_COUNT + " DESC " +
				"LIMIT 100";
		
		// Longitude differences shrink with distance from the equator; scale them by cos^2(latitude)
		double longitudeAdjustmentFactor = Math.pow(Math.cos(Math.toRadians(latitude)), 2.0);
		// The values follow the five placeholders in order: latitude twice, longitude twice, then
		// the factor.
		String[] args = new String[] {Double.toString(latitude), Double.toString(latitude), Double.toString(longitude),
				Double.toString(longitude), Double.toString(longitudeAdjustmentFactor)};
		
		Cursor cursor = database.rawQuery(sql, args);
		try {
			while (cursor.moveToNext()) {
				Feed feed = new Feed();
				feed.setRadioReferenceId(cursor.getString(0));
				feed.setName(cursor.getString(1));
				feed.setRadioReferenceStatus(cursor.getString(2));
				feed.setListeners(cursor.getString(3));
				feed.setGenre(cursor.getString(4));
				feed.setBitrate(cursor.getString(5));
				feed.setHost(cursor.getString(6));
				feed.setMountPoint(cursor.getString(7));
				feeds.add(feed);
			}
		} finally {
			closeCursor(cursor);
		}
		
		return Collections.unmodifiableList(feeds);
	}
	
	/**
	 * The copy happens only when the file is absent, so stored feeds persist across launches. Any
	 * failure leaves database null. A copy is moved into place only once complete, so one that
	 * failed part-way is made again on the next launch.
	 */
	private void loadDatabase() {
		try {
			File dbFile = applicationContext.getDatabasePath(DATABASE_NAME);
			if (!dbFile.exists()) {
				copyDatabase();
			}
			// Opening without the create flag throws if the copy produced no file; that exception
			// is caught below.
			database = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		} catch (Exception e) {
			Log.w(TAG, "Failed to load feeds database", e);
		}
	}
	
	/**
	 * Copies the bundled raw resource into a .part file beside the target in 4096-byte chunks,
	 * then renames it into place.
	 */
	private void copyDatabase() throws IOException {
		File outputFile = applicationContext.getDatabasePath(DATABASE_NAME);
		File outputDir = outputFile.getParentFile();
		// FileOutputStream does not create missing parent directories, so the directory is made
		// here.
		if (outputDir != null && !outputDir.exists()) {
			outputDir.mkdirs();
		}
		
		File partFile = new File(outputFile.getPath() + ".part");
		InputStream is = applicationContext.getResources().openRawResource(R.raw.feeds);
		OutputStream os = null;
		try {
			os = new FileOutputStream(partFile);
			byte[] buffer = new byte[4096];
			
			int length;
			// read returns -1 at end of stream, and the > 0 test stops the loop on that.
			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
		} finally {
			closeInputStream(is);
			closeOutputStream(os);
		}
		// If the rename does not happen, no file exists at the target path, and the open in
		// loadDatabase throws.
		partFile.renameTo(outputFile);
	}
	
	/**
	 * replace deletes any row whose key conflicts with the new one and then inserts, so re-storing
	 * a feed refreshes its lastmodified stamp.
	 */
	private void addOrReplaceFeed(Feed feed) {
		ContentValues values = new ContentValues(9);
		values.put(COLUMN_FEED_ID, feed.getRadioReferenceId());
		values.put(COLUMN_FEED_NAME, feed.getName());
		values.put(COLUMN_FEED_STATUS, feed.getRadioReferenceStatus());
		values.put(COLUMN_FEED_LISTENER_COUNT, feed.getListeners());
		values.put(COLUMN_FEED_GENRE, feed.getGenre());
		values.put(COLUMN_FEED_BITRATE, feed.getBitrate());
		values.put(COLUMN_FEED_HOST, feed.getHost());
		values.put(COLUMN_FEED_MOUNT_POINT, feed.getMountPoint());
		values.put(COLUMN_FEED_LAST_MODIFIED, System.currentTimeMillis());
		database.replaceOrThrow(TABLE_FEEDS, null, values);
	}
	
	private void addOrReplaceLocation(Location location) {
		ContentValues values = new ContentValues(12);
		// Location rows are keyed by county id, and each row repeats its state and country fields,
		// which the grouping queries read directly.
		values.put(COLUMN_LOCATION_ID, location.getCountyId());
		values.put(COLUMN_LOCATION_NAME, location.getCountyName());
		values.put(COLUMN_LOCATION_DETAILS, location.getCountyDetails());
		values.put(COLUMN_LOCATION_STATE_ID, location.getStateId());
		values.put(COLUMN_LOCATION_STATE_CODE, location.getStateCode());
		values.put(COLUMN_LOCATION_STATE_NAME, location.getStateName());
		values.put(COLUMN_LOCATION_COUNTRY_ID, location.getCountryId());
		values.put(COLUMN_LOCATION_COUNTRY_CODE, location.getCountryCode());
		values.put(COLUMN_LOCATION_COUNTRY_NAME, location.getCountryName());
		values.put(COLUMN_LOCATION_LATITUDE, location.getLatitude());
		values.put(COLUMN_LOCATION_LONGITUDE, location.getLongitude());
		values.put(COLUMN_LOCATION_LAST_MODIFIED, System.currentTimeMillis());
		database.replaceOrThrow(TABLE_LOCATIONS, null, values);
	}
	
	/**
	 * One row per feed and county pair; storing the pair again refreshes its stamp, which keeps it
	 * from being removed by cleanup.
	 */
	private void addOrReplaceFeedLocation(Feed feed, Location location) {
		ContentValues values = new ContentValues(3);
		values.put(COLUMN_FEEDLOCATION_FEED_ID, feed.getRadioReferenceId());
		values.put(COLUMN_FEEDLOCATION_LOCATION_ID, location.getCountyId());
		values.put(COLUMN_FEEDLOCATION_LAST_MODIFIED, System.currentTimeMillis());
		database.replaceOrThrow(TABLE_FEEDLOCATIONS, null, values);
	}
	
	private void deleteFeedsOlderThan(long millisSinceEpoch) {
		// The strict less-than keeps rows stamped exactly at the cutoff.
		database.delete(TABLE_FEEDS, COLUMN_FEED_LAST_MODIFIED + " < ?", new String[] {Long.toString(millisSinceEpoch)});
	}
	
	private void deleteLocationsOlderThan(long millisSinceEpoch) {
		database.delete(TABLE_LOCATIONS, COLUMN_LOCATION_LAST_MODIFIED + " < ?", new String[] {Long.toString(millisSinceEpoch)});
	}
	
	private void deleteFeedLocationsOlderThan(long millisSinceEpoch) {
		database.delete(TABLE_FEEDLOCATIONS, COLUMN_FEEDLOCATION_LAST_MODIFIED + " < ?", new String[] {Long.toString(millisSinceEpoch)});
	}
	
	/**
	 * Close failures are swallowed so they cannot replace the result or exception of the
	 * surrounding try.
	 */
	private void closeCursor(Cursor cursor) {
		if (cursor != null) {
			try { cursor.close(); } catch (Exception e) {}
		}
	}
	
	private void closeInputStream(InputStream is) {
		if (is != null) {
			try { is.close(); } catch (Exception e) {}
		}
	}
	
	/**
	 * Accepts null because os is still null when the FileOutputStream constructor throws.
	 */
	private void closeOutputStream(OutputStream os) {
		if (os != null) {
			try { os.close(); } catch (Exception e) {}
		}
	}
}
