package com.zalberel.policeradiolib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalberel.policeradiolib.host.Device;
import com.zalberel.policeradiolib.host.FeedServer;
import com.zalberel.policeradiolib.media.RadioService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The app as a device runs it: the server replacement serving its default data, the radio service
 * bindable, and the work the application starts with done.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    protected PoliceRadioApplication app;
    protected RadioService service;

    @BeforeClass
    @AfterClass
    public static void serveDefaultData() throws Exception {
        FeedServer.start();
    }

    @Before
    public void startApp() {
        app = (PoliceRadioApplication) RuntimeEnvironment.getApplication();
        service = Device.prepare();
        Device.settle();
    }

    /** The texts of each row the list shows, joined by " | ". */
    public static List<String> rows(ListActivity activity) {
        ListView list = activity.getListView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            ViewGroup view = (ViewGroup) list.getAdapter().getView(i, null, list);
            for (int j = 0; j < view.getChildCount(); j++) {
                if (view.getChildAt(j) instanceof TextView) {
                    row.append(row.length() == 0 ? "" : " | ").append(((TextView) view.getChildAt(j)).getText());
                }
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /** Taps a row and returns the intent of the screen it starts. */
    public static Intent tap(ListActivity activity, int position) {
        activity.getListView().performItemClick(null, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    public static String alertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** The view of the screen that shows the given text. */
    public static View button(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.get(0);
    }
}
