/*
 * Builds list rows of a title and one subtitle. getView inflates the two-line layout only when no
 * row is recycled, caches its title and subtitle views in a tagged holder, and hands the item and
 * holder to the subclass's bindData.
 */
package com.zalberel.policeradiolib.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalberel.policeradiolib.R;

/**
 * Rows with a title and a subtitle. Subclasses fill them in bindData.
 */
public abstract class TwoLineListAdapter<T> extends BaseCollectionAdapter<T> {
    private LayoutInflater inflater;

    public TwoLineListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public abstract void bindData(T item, ViewHolder viewHolder);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.two_line_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
            viewHolder.subtitleView = (TextView) convertView.findViewById(R.id.subtitle);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row always carries the holder that was set when it was inflated, so this
            // cast holds.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        bindData(getItem(position), viewHolder);
        return convertView;
    }

    public static class ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
    }
}
