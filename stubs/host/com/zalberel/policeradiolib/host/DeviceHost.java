/*
 * The app's start command: runs the app in Robolectric, its host, the way a device would. It
 * starts the server replacement, does the device's part (see Device), launches the manifest's
 * launcher activity, lets the splash delay and the feed refresh run, lands on the home screen and
 * prints what it shows. Run it with the command in README.md.
 */
package com.zalberel.policeradiolib.host;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalberel.policeradiolib.media.RadioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceHost {
    @Test
    public void start() throws Exception {
        FeedServer.start();
        RadioService radioService = Device.prepare();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcherInfo = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Activity splash = launch(launcher.setClassName(launcherInfo.activityInfo.packageName, launcherInfo.activityInfo.name));
        System.out.println("Started " + splash.getLocalClassName());

        Device.settle();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4500));
        Activity home = launch(shadowOf(splash).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("Screen " + home.getLocalClassName() + ":");
        print(home.getWindow().getDecorView());
        System.out.println("Radio service: " + radioService.getCurrentFeed().getName() + (radioService.isPlaying() ? ", playing" : ", not playing"));
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
