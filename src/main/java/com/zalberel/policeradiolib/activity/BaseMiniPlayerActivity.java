/*
 * Base for non-list screens that carry the mini player. It sets a title-less layout given by the
 * subclass and forwards each lifecycle step and dialog request to a RadioActivityHelper, which
 * lives from onCreate until onDestroy. Analytics sessions are opened in onStart and closed in
 * onStop, so they pair with the screen being visible.
 */
package com.zalberel.policeradiolib.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import com.zalberel.policeradiolib.helper.FlurryUtil;
import com.zalberel.policeradiolib.helper.RadioActivityHelper;

public abstract class BaseMiniPlayerActivity extends Activity
{
    private RadioActivityHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This must come before setContentView, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
                
        setContentView(getLayoutResourceId());

        // The helper must exist before any later lifecycle callback, since each one calls it
        // without a null check.
        createHelper();
        helper.onCreateActivity();
    }

    protected abstract int getLayoutResourceId();

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        helper.onDestroyActivity();
        // Drops the reference so the helper is not held past the activity's end.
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
}
