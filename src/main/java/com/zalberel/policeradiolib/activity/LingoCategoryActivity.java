/*
 * Lists five fixed lingo categories, each with a localized name and description, and opens the
 * definitions screen for the one that is tapped. The adapter builds its category list once, at
 * construction, from string and XML resource IDs. A tap maps the list position back to that
 * category. Its XML resource ID and name are then passed as intent extras to
 * LingoDefinitionActivity, which parses and displays the entries.
 */
package com.zalberel.policeradiolib.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.helper.BaseCollectionAdapter;
import com.zalberel.policeradiolib.helper.FlurryUtil;

import java.util.ArrayList;
import java.util.List;

public class LingoCategoryActivity extends BaseMiniPlayerListActivity
{
    private LingoCategoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        adapter = new LingoCategoryAdapter(this);
        setListAdapter(adapter);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        FlurryUtil.logScreen("Lingo Main");
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // List positions follow the add order in buildCategories, so the adapter lookup returns
        // the category of the tapped row.
        LingoCategory category = adapter.getItem(position);

        Intent lingoIntent = new Intent(this, LingoDefinitionActivity.class);
        lingoIntent.putExtra(LingoDefinitionActivity.EXTRA_XML_RESOURCE_ID, category.xmlResourceId);
        lingoIntent.putExtra(LingoDefinitionActivity.EXTRA_CATEGORY_NAME, category.name);

        startActivity(lingoIntent);
    }

    /**
     * Plain value holder filled once by buildCategory. xmlResourceId identifies the XML resource
     * that the definitions screen parses.
     */
    static class LingoCategory
    {
        String name;
        String description;
        int xmlResourceId;
    }

    private static class LingoCategoryAdapter extends BaseCollectionAdapter<LingoCategory>
    {
        private LayoutInflater inflater;

        public LingoCategoryAdapter(Context context)
        {
            // buildCategories must be static because it runs inside the super(...) argument,
            // before the instance exists and before inflater is assigned.
            super(buildCategories(context));
            inflater = LayoutInflater.from(context);
        }

        /**
         * The order of the adds is the on-screen order. For example, the ten-codes category is at
         * position 0 and the popular category is at position 4.
         */
        private static List<LingoCategory> buildCategories(Context context)
        {
            List<LingoCategory> categories = new ArrayList<LingoCategory>();

            categories.add(buildCategory(context, R.string.lingo_ten_codes_name,
                    R.string.lingo_ten_codes_description, R.xml.tencodes));

            categories.add(buildCategory(context, R.string.lingo_people_name,
                    R.string.lingo_people_description, R.xml.peoplelingo));

            categories.add(buildCategory(context, R.string.lingo_vehicles_name,
                    R.string.lingo_vehicles_description, R.xml.vehicleslingo));

            categories.add(buildCategory(context, R.string.lingo_places_name,
                    R.string.lingo_places_description, R.xml.placeslingo));

            categories.add(buildCategory(context, R.string.lingo_popular_name,
                    R.string.lingo_popular_description, R.xml.popularlingo));

            return categories;
        }

        public static LingoCategory buildCategory(Context context, int nameResourceId,
                int descriptionResourceId, int xmlResourceId)
        {
            LingoCategory category = new LingoCategory();
            // Name and description are resolved to strings right away. Only the XML resource is
            // kept as an ID, for the next screen to load.
            category.name = context.getString(nameResourceId);
            category.description = context.getString(descriptionResourceId);
            category.xmlResourceId = xmlResourceId;
            return category;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            // Row recycling: a row is inflated and its two TextViews are cached in a ViewHolder
            // tag only when no recycled view is offered. A recycled row reuses its cached holder,
            // which avoids repeated findViewById lookups.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.lingo_list_item, null);
                holder = new ViewHolder();
                holder.categoryName = (TextView) convertView.findViewById(R.id.itemName);
                holder.categoryDescription = (TextView) convertView
                        .findViewById(R.id.itemDescription);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            LingoCategory category = getItem(position);
            holder.categoryName.setText(category.name);
            holder.categoryDescription.setText(category.description);

            return convertView;
        }

        static class ViewHolder
        {
            TextView categoryName;
            TextView categoryDescription;
        }

    }
}
