package com.evdazo.blocmanagernetsms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.time.Instant;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a person and the phone would under Robolectric: starts MainActivity and answers
 * its permission request, creates SmsService when the app has asked to start it (Robolectric only
 * records a started service), and runs the main looper alongside the app's own threads. SmsService
 * keeps its state in statics and its threads never end, so a JVM creates it once (see pom.xml).
 */
public class AppDriver {
    public static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS, Manifest.permission.FOREGROUND_SERVICE};
    public ActivityController<MainActivity> controller;
    public SmsService service;

    public MainActivity launch(boolean grant) {
        // Robolectric's wall clock starts in 1970; the phone's shows today.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        }
        activity.onRequestPermissionsResult(1000, PERMISSIONS, new int[]{result, result, result});
        idle(100);
        return activity;
    }

    /** Creates SmsService once the app has asked for it to be started. */
    public void startRequestedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent != null && service == null) {
            service = Robolectric.buildService(SmsService.class, intent).create().get();
        }
    }

    /** Lets the given real time pass, running the main looper and its clock along with it. */
    public void idle(long millis) {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (controller != null) {
                frame(controller.get().getWindow().getDecorView());
            }
            sleep(50);
        }
    }

    /** Stands in for the display's frames: Robolectric draws none, so the pager's page scroll would never end. */
    private static void frame(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                frame(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public boolean waitFor(BooleanSupplier condition, long millis) {
        for (long waited = 0; waited < millis; waited += 50) {
            if (condition.getAsBoolean()) {
                return true;
            }
            idle(50);
        }
        return condition.getAsBoolean();
    }

    /**
     * The radio: takes the last text handed to SmsManager and fires its sent and delivered
     * intents, once for each part, with the given result codes.
     */
    public ShadowSmsManager.TextMultipartParams radio(int sentResult, int deliveredResult) {
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextMultipartParams params = smsManager.getLastSentMultipartTextMessageParams();
        if (params == null) {
            return null;
        }
        smsManager.clearLastSentMultipartTextMessageParams();
        try {
            for (PendingIntent sent : params.getSentIntents()) {
                sent.send(sentResult);
            }
            for (PendingIntent delivered : params.getDeliveryIntents()) {
                delivered.send(deliveredResult);
            }
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        return params;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
