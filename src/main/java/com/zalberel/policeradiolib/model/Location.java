/*
 * Holds one county covered by a feed, together with the identifiers, codes and names of its state
 * and country, plus optional coordinates. Each coordinate setter records that its value was given.
 * hasCoordinates reports true only when both latitude and longitude were set, so an unset or
 * unparsed value can be told apart from a real 0.0.
 */
package com.zalberel.policeradiolib.model;

import java.io.Serializable;

/**
 * One county a feed covers, with its state and country.
 */
public class Location implements Serializable {
    private static final long serialVersionUID = 1L;

    private String countyId;
    private String countyName;
    private String countyDetails;
    private String stateId;
    private String stateCode;
    private String stateName;
    private String countryId;
    private String countryCode;
    private String countryName;
    private double latitude;
    private double longitude;
    /**
     * These flags are needed because 0.0 is both the field default and a valid coordinate; only
     * the setters raise them, and nothing here clears them.
     */
    private boolean hasLatitude;
    private boolean hasLongitude;

    public String getCountyId() {
        return countyId;
    }

    public void setCountyId(String countyId) {
        this.countyId = countyId;
    }

    public String getCountyName() {
        return countyName;
    }

    public void setCountyName(String countyName) {
        this.countyName = countyName;
    }

    public String getCountyDetails() {
        return countyDetails;
    }

    public void setCountyDetails(String countyDetails) {
        this.countyDetails = countyDetails;
    }

    public String getStateId() {
        return stateId;
    }

    public void setStateId(String stateId) {
        this.stateId = stateId;
    }

    public String getStateCode() {
        return stateCode;
    }

    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public String getCountryId() {
        return countryId;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
        this.hasLatitude = true;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
        this.hasLongitude = true;
    }

    public boolean hasCoordinates() {
        // In the parser test, a county whose latitude reads "bad" reports false here, so check
        // this before using getLatitude or getLongitude.
        return hasLatitude && hasLongitude;
    }
}
