package com.evdazo.blocmanagernetsms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a person and the phone would under Robolectric: starts MainActivity and answers
 * its permission request, creates SmsService when the app has asked to start it (Robolectric only
 * records a started service), and runs the main looper alongside the app's own threads. SmsService
 * keeps its state in statics, so a JVM creates it once (see pom.xml).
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

    /** The launcher's start: the server stand-in, the app with its permissions granted, SmsService. */
    public MainActivity startApp() throws Exception {
        StubServer.start();
        MainActivity activity = launch(true);
        startRequestedService();
        return activity;
    }

    public String statusBar() {
        return ((TextView) controller.get().findViewById(R.id.textStatusBar)).getText().toString();
    }

    /** The fragment shown in MainActivity's container: the main screen or a details screen. */
    public Fragment screen() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.fragmentParentContainer);
    }

    /** A tab's page of the main screen, found by the tag MainFragment uses. */
    public Fragment page(int index) {
        return screen().getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + index);
    }

    public void selectTab(int index) {
        ((TabLayout) controller.get().findViewById(R.id.tablayout)).getTabAt(index).select();
        idle(300);
    }

    /** The texts that a list's rows show in the given view. */
    public static List<String> rows(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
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

    /** The radio: takes the last text handed to SmsManager, or null. */
    public ShadowSmsManager.TextMultipartParams takeSms() {
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextMultipartParams params = smsManager.getLastSentMultipartTextMessageParams();
        smsManager.clearLastSentMultipartTextMessageParams();
        return params;
    }

    public ShadowSmsManager.TextMultipartParams waitForSms(long millis) {
        ShadowSmsManager.TextMultipartParams[] params = new ShadowSmsManager.TextMultipartParams[1];
        waitFor(() -> (params[0] = takeSms()) != null, millis);
        return params[0];
    }

    /** The radio sends the next text handed to SmsManager and has it delivered. */
    public void sendAndDeliver() {
        ShadowSmsManager.TextMultipartParams sms = waitForSms(20000);
        fire(sms.getSentIntents(), Activity.RESULT_OK);
        fire(sms.getDeliveryIntents(), Activity.RESULT_OK);
    }

    /** The radio's report on a text: fires its sent or delivered intents, one for each part. */
    public static void fire(List<PendingIntent> intents, int resultCode) {
        try {
            for (PendingIntent intent : intents) {
                intent.send(resultCode);
            }
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
