/*
 * Builds list rows of a title and two subtitles from the three-line layout. It reuses recycled
 * rows through a holder stored as the row's tag. Filling the texts is left to subclasses through
 * bindData, which getView calls for every row it returns.
 */
package com.zalberel.policeradiolib.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalberel.policeradiolib.R;

/**
 * Rows with a title and two subtitles. Subclasses fill them in bindData.
 */
public abstract class ThreeLineListAdapter<T> extends BaseCollectionAdapter<T> {
    private LayoutInflater inflater;

    public ThreeLineListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public abstract void bindData(T item, ViewHolder viewHolder);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means no recycled row is available, so a row is inflated and its
        // three text views are looked up once; on reuse they are read back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.three_line_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
            viewHolder.subtitle1View = (TextView) convertView.findViewById(R.id.subtitle1);
            viewHolder.subtitle2View = (TextView) convertView.findViewById(R.id.subtitle2);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        bindData(getItem(position), viewHolder);
        return convertView;
    }

    public static class ViewHolder {
        public TextView titleView;
        public TextView subtitle1View;
        public TextView subtitle2View;
    }
}
