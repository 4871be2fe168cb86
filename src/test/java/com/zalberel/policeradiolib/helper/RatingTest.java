/*
 * Checks when the home screen starts the rating prompt. The first two launches start nothing and
 * the third does. Rating or refusing stops the prompts, and Later prompts again on the next
 * launch. A new version code starts the launch count over. launchHome reports the screen started
 * by home, ratingDialog checks it is the rating screen and builds it, and click presses a button
 * found by its text.
 */
package com.zalberel.policeradiolib.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zalberel.policeradiolib.RunningApp;
import com.zalberel.policeradiolib.activity.HomeActivity;
import com.zalberel.policeradiolib.activity.RatingDialogActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

public class RatingTest extends RunningApp {
    /** Launches the home screen and returns the screen it starts on its own, if any. */
    private static Intent launchHome() {
        // Only create() runs, so the rating screen must be started during home's creation to be
        // seen.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).create().get();
        return shadowOf(home).getNextStartedActivity();
    }

    private static RatingDialogActivity ratingDialog(Intent intent) {
        assertEquals(RatingDialogActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RatingDialogActivity.class, intent).setup().get();
    }

    private static void click(RatingDialogActivity dialog, String text) {
        ArrayList<View> buttons = new ArrayList<View>();
        // Collects every view whose text matches and presses the first; it throws if none matches.
        dialog.getWindow().getDecorView().findViewsWithText(buttons, text, View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
    }

    @Test
    public void thirdLaunchPromptsAndYesOpensTheStoreAndEndsThePrompts() {
        // Launches one and two start nothing, and the third must start the rating screen.
        assertEquals(null, launchHome());
        assertEquals(null, launchHome());
        RatingDialogActivity dialog = ratingDialog(launchHome());

        click(dialog, "Rate this app");

        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(dialog).getNextStartedActivity().getDataString());
        assertTrue(dialog.isFinishing());
        // After rating, a further launch must not prompt.
        assertEquals(null, launchHome());
    }

    @Test
    public void laterPromptsAgainNoStopsPromptingUntilANewVersion() {
        launchHome();
        launchHome();
        RatingDialogActivity dialog = ratingDialog(launchHome());
        click(dialog, "Later");
        // Later closes the dialog, and the very next launch prompts again.
        assertTrue(dialog.isFinishing());

        dialog = ratingDialog(launchHome());
        click(dialog, "No");
        assertEquals(null, launchHome());
        // A new helper reading stored state confirms that No was saved.
        assertFalse(new RatingHelper(app).promptOnThisLaunch());

        // Raising the version code to 2 makes a new helper count launches again: the first two
        // calls answer false and the third true.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        RatingHelper newVersion = new RatingHelper(app);
        assertFalse(newVersion.promptOnThisLaunch());
        assertFalse(newVersion.promptOnThisLaunch());
        assertTrue(newVersion.promptOnThisLaunch());
    }
}
