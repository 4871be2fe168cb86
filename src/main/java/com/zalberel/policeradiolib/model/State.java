package com.zalberel.policeradiolib.model;

/**
 * A state or province of a country, with the number of feeds in it.
 */
public class State {
    private String id;
    private String name;
    private int feedCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFeedCount() {
        return feedCount;
    }

    public void setFeedCount(int feedCount) {
        this.feedCount = feedCount;
    }
}
