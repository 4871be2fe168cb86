/*
 * Shows the term and definition pairs of one lingo category. onCreate reads the XML resource ID
 * passed by the category screen and has LingoParser turn that resource into an ordered map. It
 * then wraps the map's entries in a list adapter. onStart logs the category name passed alongside
 * the ID as the analytics screen name. If parsing throws, the error is logged and no adapter is
 * set, so the list stays empty.
 */
package com.zalberel.policeradiolib.activity;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.accessor.LingoParser;
import com.zalberel.policeradiolib.helper.BaseCollectionAdapter;
import com.zalberel.policeradiolib.helper.FlurryUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LingoDefinitionActivity extends BaseMiniPlayerListActivity
{
    /**
     * Intent extra keys shared with the caller: the XML resource ID to parse, and the category
     * name used for analytics.
     */
    public static final String EXTRA_XML_RESOURCE_ID = "XmlResourceId";
    public static final String EXTRA_CATEGORY_NAME = "CategoryName";

    private static final String TAG = "LingoDefinitionActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        int xmlResourceId = getIntent().getIntExtra(EXTRA_XML_RESOURCE_ID, 0);
        XmlResourceParser resourceParser = getResources().getXml(xmlResourceId);

        try
        {
            // Use a LinkedHashMap to preserve the order of items in the input file
            LinkedHashMap<String, String> itemMap = new LingoParser().parseLingo(resourceParser);
            LingoDefinitionAdapter adapter = new LingoDefinitionAdapter(this, itemMap);
            setListAdapter(adapter);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Failed to parse lingo from XML resource ID: " + xmlResourceId, e);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Logs the category name as the screen name, so each category is recorded as a separate
        // screen.
        String screenName = getIntent().getStringExtra(EXTRA_CATEGORY_NAME);
        FlurryUtil.logScreen(screenName);
    }

    static class LingoCategory
    {
        String name;
        String description;
        int xmlResourceId;
    }

    private static class LingoDefinitionAdapter extends
            BaseCollectionAdapter<Map.Entry<String, String>>
    {
        private LayoutInflater inflater;

        public LingoDefinitionAdapter(Context context,
                LinkedHashMap<String, String> itemMap)
        {
            // Copying the entry set into an ArrayList gives the position-based access that getItem
            // needs. The list follows the map's iteration order.
            super(new ArrayList<Map.Entry<String, String>>(itemMap.entrySet()));
            inflater = LayoutInflater.from(context);
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            if (convertView == null)
            {
                // Reuses the category list's row layout, with the same itemName and
                // itemDescription views.
                convertView = inflater.inflate(
                        R.layout.lingo_list_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView
                        .findViewById(R.id.itemName);
                holder.description = (TextView) convertView
                        .findViewById(R.id.itemDescription);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            Map.Entry<String, String> lingoItem = getItem(position);
            // The key is the term, shown as the row title, and the value is its definition, shown
            // beneath it.
            holder.name.setText(lingoItem.getKey());
            holder.description.setText(lingoItem.getValue());

            return convertView;
        }

        static class ViewHolder
        {
            TextView name;
            TextView description;
        }

    }
}
