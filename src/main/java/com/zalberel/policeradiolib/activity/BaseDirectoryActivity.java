/*
 * Base for the directory list screens. After the shared mini-player start-up, each start checks
 * the feed database. If it is available, the subclass reloads its list in the background; if not,
 * an alert dialog is shown instead. Subclasses supply refreshItemsAsync and must set a list
 * adapter in onCreate, because onStart reads the adapter's count.
 */
package com.zalberel.policeradiolib.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.accessor.FeedManager;

public abstract class BaseDirectoryActivity extends BaseMiniPlayerListActivity
{
    /**
     * This dialog ID is matched before falling back to the parent's helper dialogs, so it takes
     * precedence over any helper dialog with the same number.
     */
    private static final int DIALOG_DATABASE_UNAVAILABLE = 200;

    @Override
    protected void onStart()
    {
        super.onStart();

        // popup progress message to let user know directory is loading
        ListAdapter adapter = getListAdapter();
        // An empty adapter, as on the first start, gets the loading toast; a list already filled
        // from an earlier start does not.
        if (adapter.getCount() == 0)
        {
            Toast.makeText(this, R.string.directory_progress_message, Toast.LENGTH_SHORT).show();
        }

        // refresh the items in the list, async
        FeedManager feedManager = ((PoliceRadioApplication)getApplication()).getFeedManager();
        if (feedManager.isFeedDatabaseAvailable())
        {
            refreshItemsAsync();
        }
        else
        {
            // showDialog builds the dialog through onCreateDialog on first use and reuses that
            // instance afterwards.
            showDialog(DIALOG_DATABASE_UNAVAILABLE);
        }
    }

    protected abstract void refreshItemsAsync();

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
            case DIALOG_DATABASE_UNAVAILABLE:
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.database_alert_title)
                    .setMessage(R.string.database_alert_message)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }
}
