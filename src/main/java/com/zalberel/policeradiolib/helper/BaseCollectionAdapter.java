package com.zalberel.policeradiolib.helper;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a list of items. Subclasses supply the row views.
 */
public abstract class BaseCollectionAdapter<T> extends BaseAdapter {
    private List<T> items;

    public BaseCollectionAdapter() {
        this(new ArrayList<T>());
    }

    public BaseCollectionAdapter(List<T> items) {
        this.items = items;
    }

    /**
     * Replaces the items and refreshes the list on screen.
     */
    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
