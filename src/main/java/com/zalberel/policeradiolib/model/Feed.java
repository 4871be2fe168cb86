/*
 * Holds one radio feed's metadata, the locations it covers and the date it was favorited. It is
 * Serializable, and equality and hashing rest on the RadioReference id alone. getUrl derives the
 * stream address from the first that is present of the explicit URL, the host, or the default
 * host.
 */
package com.zalberel.policeradiolib.model;

import com.zalberel.policeradiolib.accessor.FeedConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A radio feed. Screens hand it to each other as the serialized "Feed" extra, so two copies of one
 * feed are equal when their RadioReference ids are.
 */
public class Feed implements Serializable {
    private static final long serialVersionUID = 1L;

    private String radioReferenceId;
    private String radioReferenceStatus;
    private String listeners;
    private String name;
    private String genre;
    private String bitrate;
    private String host;
    private String mountPoint;
    private String url;
    /**
     * Null when the feed was never favorited; the favorites round-trip test expects it to come
     * back null.
     */
    private Date dateAddedToFavorites;
    /**
     * Starts empty, never null; getLocations returns this same list object, so changes made
     * through it reach the feed.
     */
    private List<Location> locations = new ArrayList<Location>();

    public String getRadioReferenceId() {
        return radioReferenceId;
    }

    public void setRadioReferenceId(String radioReferenceId) {
        this.radioReferenceId = radioReferenceId;
    }

    public String getRadioReferenceStatus() {
        return radioReferenceStatus;
    }

    public void setRadioReferenceStatus(String radioReferenceStatus) {
        this.radioReferenceStatus = radioReferenceStatus;
    }

    public String getListeners() {
        return listeners;
    }

    public void setListeners(String listeners) {
        this.listeners = listeners;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getBitrate() {
        return bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    /**
     * The URL the parser set (the relay, or the favorites file's stored URL); else the relay host
     * read from the database; else the default relay.
     */
    public String getUrl() {
        if (url != null && url.length() > 0) {
            return url;
        }
        if (host != null && host.length() > 0) {
            // With a host set, the result is the scheme, the host and the mount point run
            // together, for example the host followed by "/ny". The mount point is appended as is,
            // so it needs its own leading slash.
            return "http://" + host + mountPoint;
        }
        // No scheme is prefixed here, unlike the host branch; with mount point
        // "/il_chicago_police2" the result is the default host constant followed by that path.
        return FeedConstants.DEFAULT_HOST_NAME + mountPoint;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getDateAddedToFavorites() {
        return dateAddedToFavorites;
    }

    public void setDateAddedToFavorites(Date dateAddedToFavorites) {
        this.dateAddedToFavorites = dateAddedToFavorites;
    }

    public List<Location> getLocations() {
        return locations;
    }

    public void addLocation(Location location) {
        locations.add(location);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Feed)) {
            return false;
        }
        String otherId = ((Feed) other).radioReferenceId;
        // Null-safe: two feeds with no id compare equal, which matches hashCode returning 0 for a
        // null id.
        return radioReferenceId == null ? otherId == null : radioReferenceId.equals(otherId);
    }

    @Override
    public int hashCode() {
        return radioReferenceId == null ? 0 : radioReferenceId.hashCode();
    }
}
