/*
 * About screen that shows the installed version name and offers three actions: rating the app in
 * the market, emailing a share link, and emailing feedback. Each action is also logged as an
 * analytics action through FlurryUtil.
 */
package com.zalberel.policeradiolib.activity;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.helper.EmailHelper;
import com.zalberel.policeradiolib.helper.FlurryUtil;
import com.zalberel.policeradiolib.helper.RatingHelper;

public class InfoActivity extends BaseMiniPlayerActivity
{
	private static final String TAG = "InfoActivity";

    private static final String WEB_MARKET_BASE_URL = "http://market.android.com/details?id=";

    private static final String FEEDBACK_EMAIL_ADDRESS = "support@scanner-app.example";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

	    String versionName;

	    try
	    {
	        // Reads the running package's own version name. Any failure is logged and replaced
	        // with an empty name, so the version line is still filled in.
	        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        versionName = packageInfo.versionName;
	    }
	    catch (Exception e)
	    {
	        Log.w(TAG, "Failed to retrieve version name", e);
	        versionName = "";
	    }

	    String versionInfo = getString(R.string.info_version, versionName);
	    TextView versionInfoView = (TextView) findViewById(R.id.versionInfo);
	    versionInfoView.setText(versionInfo);
	}

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.info;
    }

    public void onRateClick(View target)
    {
        RatingHelper ratingHelper = ((PoliceRadioApplication) getApplication()).getRatingHelper();

        // The current version is marked as rated only when the market activity actually started,
        // so a failed launch leaves that flag untouched. The analytics action is logged in both
        // cases.
        if (ratingHelper.startMarketActivity(this))
        {
            ratingHelper.setRatedCurrentVersion(true);
        }

        FlurryUtil.logAction("Rated from About Screen");
    }

    public void onTellFriendClick(View target)
    {
        // The share link is the web market base URL with this package's name appended as the id
        // parameter.
        String webMarketUrl = WEB_MARKET_BASE_URL + getPackageName();

        String subject = getString(R.string.tell_friend_subject);
        String body = getString(R.string.tell_friend_message, webMarketUrl);

        // No recipient is passed, unlike the feedback email, which is addressed to the fixed
        // support address.
        new EmailHelper(this).sendHtml(null, subject, body, "Tell Friend");

        FlurryUtil.logAction("Sent Share Email");
    }

    public void onFeedbackClick(View target)
    {
        String subject = getString(R.string.feedback_subject);
        String body = getString(R.string.feedback_message);

        new EmailHelper(this).sendHtml(FEEDBACK_EMAIL_ADDRESS, subject, body, "Feedback");

        FlurryUtil.logAction("Sent Feedback Email");
    }
}
