/*
 * Models a country by its code, an id and a feed count. The display name and flag drawable are
 * looked up from a static table keyed by the code. An unknown code falls back to the code itself
 * and a generic flag.
 */
package com.zalberel.policeradiolib.model;

import com.zalberel.policeradiolib.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A country with the number of feeds in it. Its name and flag follow from its code.
 */
public class Country {
    /**
     * Each value is a two-element array: the name string at index 0 and the flag drawable id at
     * index 1; the getters cast by that position.
     */
    private static final Map<String, Object[]> COUNTRIES = new HashMap<String, Object[]>();

    static {
        COUNTRIES.put("AU", new Object[] {"Australia", R.drawable.flag_australia});
        COUNTRIES.put("AT", new Object[] {"Austria", R.drawable.flag_austria});
        COUNTRIES.put("BH", new Object[] {"Bahrain", R.drawable.flag_bahrain});
        COUNTRIES.put("BE", new Object[] {"Belgium", R.drawable.flag_belgium});
        COUNTRIES.put("BR", new Object[] {"Brazil", R.drawable.flag_brazil});
        COUNTRIES.put("CA", new Object[] {"Canada", R.drawable.flag_canada});
        COUNTRIES.put("CL", new Object[] {"Chile", R.drawable.flag_chile});
        COUNTRIES.put("DE", new Object[] {"Germany", R.drawable.flag_germany});
        COUNTRIES.put("IE", new Object[] {"Ireland", R.drawable.flag_ireland});
        COUNTRIES.put("IL", new Object[] {"Israel", R.drawable.flag_israel});
        COUNTRIES.put("IT", new Object[] {"Italy", R.drawable.flag_italy});
        COUNTRIES.put("JP", new Object[] {"Japan", R.drawable.flag_japan});
        COUNTRIES.put("NZ", new Object[] {"New Zealand", R.drawable.flag_new_zealand});
        COUNTRIES.put("CH", new Object[] {"Switzerland", R.drawable.flag_switzerland});
        COUNTRIES.put("GB", new Object[] {"United Kingdom", R.drawable.flag_uk});
        COUNTRIES.put("US", new Object[] {"United States", R.drawable.flag_usa});
    }

    private String id;
    private String code;
    private int feedCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getFeedCount() {
        return feedCount;
    }

    public void setFeedCount(int feedCount) {
        this.feedCount = feedCount;
    }

    public String getName() {
        Object[] country = COUNTRIES.get(code);
        // For example, a code of "FR" is absent from the table, so the name is "FR"; a null code
        // also misses the table and yields null.
        return country == null ? code : (String) country[0];
    }

    public int getIconResourceId() {
        Object[] country = COUNTRIES.get(code);
        // The drawable id is stored boxed in the array, so it is unboxed from Integer here.
        return country == null ? R.drawable.flag_unknown : (Integer) country[1];
    }
}
