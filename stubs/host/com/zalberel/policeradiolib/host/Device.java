/*
 * Stand-in for the device's part that Robolectric, the app's host here, leaves out: it creates
 * RadioService and registers its binder for bindService, and gives every stream URL media info
 * so that MediaPlayer can prepare and play it.
 */
package com.zalberel.policeradiolib.host;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;

import com.zalberel.policeradiolib.media.RadioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class Device {
    /** Milliseconds a stream takes to prepare. */
    public static final int PREPARATION_MILLIS = 500;

    private Device() {
    }

    /**
     * Gives streams media info and makes RadioService bindable. Returns the service.
     */
    public static RadioService prepare() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, PREPARATION_MILLIS));
        Application application = RuntimeEnvironment.getApplication();
        RadioService service = Robolectric.buildService(RadioService.class).create().get();
        ComponentName component = new ComponentName(application, RadioService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(component, service.onBind(new Intent()));
        return service;
    }

    /**
     * Lets the background work queued so far finish, then runs what it posted to the main thread.
     */
    public static void settle() {
        for (int round = 0; round < 3; round++) {
            CountDownLatch drained = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
            try {
                drained.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(getMainLooper()).idle();
        }
    }
}
