/*
 * Checks two static screens. The lingo category list opens each category's terms in the order they
 * appear in the file. The info screen shows the version, and its buttons open the store and the
 * email chooser. When no activity can take the email, the feedback button must show an error toast
 * instead.
 */
package com.zalberel.policeradiolib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.zalberel.policeradiolib.RunningApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class LingoInfoTest extends RunningApp {
    @Test
    public void eachCategoryOpensItsTermsInFileOrder() {
        LingoCategoryActivity categories = Robolectric.buildActivity(LingoCategoryActivity.class).setup().get();
        List<String> rows = rows(categories);
        // Five categories, each row pairing a category name with its description.
        assertEquals(5, rows.size());
        assertEquals("Ten Codes | The numbered codes officers use on the radio", rows.get(0));

        // The intent from tapping the first category builds the definitions screen, so the
        // category travels in that intent.
        Intent tenCodes = tap(categories, 0);
        LingoDefinitionActivity definitions = Robolectric.buildActivity(LingoDefinitionActivity.class, tenCodes).setup().get();
        List<String> terms = rows(definitions);
        assertEquals("10-1 | Receiving poorly", terms.get(0));
        assertEquals("10-2 | Receiving well", terms.get(1));
        assertEquals("10-33 | Emergency, all units stand by", terms.get(terms.size() - 1));
    }

    @Test
    public void infoShowsTheVersionAndItsButtonsRateAndOpenTheMailChooser() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) info.findViewById(com.zalberel.policeradiolib.R.id.versionInfo)).getText().toString());

        button(info, "Rate this app").performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(info).getNextStartedActivity().getDataString());

        button(info, "Tell a friend").performClick();
        // The share buttons start a chooser, and the email it offers is the intent wrapped in
        // EXTRA_INTENT.
        Intent email = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("details?id=" + app.getPackageName()));

        button(info, "Send feedback").performClick();
        email = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // For a mailto intent, the scheme-specific part of the data is the recipient address.
        assertEquals("support@scanner-app.example", email.getData().getSchemeSpecificPart());

        // With activity checking on, starting an intent that nothing resolves fails, so the
        // feedback button must fall back to the email error toast.
        shadowOf(app).checkActivities(true);
        button(info, "Send feedback").performClick();
        assertEquals(app.getString(com.zalberel.policeradiolib.R.string.email_error), ShadowToast.getTextOfLatestToast());
    }
}
