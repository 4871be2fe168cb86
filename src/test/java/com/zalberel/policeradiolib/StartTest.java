package com.zalberel.policeradiolib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.zalberel.policeradiolib.activity.HomeActivity;
import com.zalberel.policeradiolib.activity.SplashActivity;
import com.zalberel.policeradiolib.host.Device;
import com.zalberel.policeradiolib.host.FeedServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass
    public static void startServer() throws Exception {
        FeedServer.start();
    }

    @Test
    public void splashOpensHomeAfterItsDelay() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PoliceRadioTrialApplication);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Device.settle();

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4400));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent home = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        Device.prepare();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        shadowOf(getMainLooper()).idle();
        TextView nowPlaying = activity.findViewById(R.id.nowPlayingLabel);
        assertEquals("New York City Police", nowPlaying.getText().toString());
    }
}
