/*
 * List-screen counterpart of BaseMiniPlayerActivity, with the same helper forwarding, analytics
 * session pairing and dialog lookup. It is built on ListActivity and has a default layout that
 * subclasses can override.
 */
package com.zalberel.policeradiolib.activity;

import android.app.Dialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.Window;

import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.helper.FlurryUtil;
import com.zalberel.policeradiolib.helper.RadioActivityHelper;

public class BaseMiniPlayerListActivity extends ListActivity
{
    private RadioActivityHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This has to precede setContentView, which is called next with the layout from
        // getLayoutResourceId.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(getLayoutResourceId());

        // An override of createHelper must still leave helper set, since the next line calls it.
        createHelper();
        helper.onCreateActivity();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        helper.onDestroyActivity();
        // The helper is nulled after onDestroyActivity, so no callback may reach it after this
        // point.
        helper = null;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        FlurryUtil.startSession(this);
        helper.onStartActivity();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryUtil.endSession(this);
        helper.onStopActivity();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        helper.onResumeActivity();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        helper.onPauseActivity();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // see if a helper will provide a Dialog for this ID
        Dialog dialog = helper.onCreateDialog(id);

        // if not, delegate to default Activity implementation
        if (dialog == null)
        {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    protected void createHelper()
    {
        helper = new RadioActivityHelper(this);
    }

    protected RadioActivityHelper getHelper()
    {
        return helper;
    }

    /**
     * Default layout for the list screens; ListActivity requires any layout returned here to
     * contain a ListView with the id android.R.id.list.
     */
    protected int getLayoutResourceId()
    {
        return R.layout.nav_list;
    }
}
