/*
 * Keeps the app running under Robolectric as an interactive session. Each pass of an endless loop
 * lets 100 ms pass, feeds the radio, and prints new toasts, started activities, server log lines
 * and screen changes. It then acts on new input lines. Taps search the shown dialogs before the
 * activity window, newest dialog first, and match a view's text or image description exactly.
 * Preferences are copied into the app's shared_prefs before the start and back after every pass,
 * so a stopped run keeps its last state.
 */
package com.evdazo.blocmanagernetsms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start under Robolectric, its host here (see README): runs until stopped. It plays the
 * person (grants the permissions; taps what is named in target/launcher-input, one "tap <text>" or
 * "back" a line) and the phone's radio (each SMS handed to SmsManager is printed and reported sent
 * and delivered), and prints what the screen shows whenever it changes. The app's preferences are
 * kept in target/launcher-prefs between starts, as a phone keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private static final File PREFS = new File("target/launcher-prefs");
    private static final File INPUT = new File("target/launcher-input");

    @Test
    public void run() throws Exception {
        StubServer.start();
        // SharedPreferences files live in shared_prefs under the app's data directory. Copying the
        // saved ones in before startApp lets the app read them on its first access.
        File appPrefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
        copy(PREFS, appPrefs);
        // Created when absent so the reader below can open it on a first run.
        INPUT.createNewFile();
        BufferedReader stubLog = new BufferedReader(new FileReader(StubServer.LOG));
        // Skipping the bytes already there means only server log lines written during this run are
        // printed.
        stubLog.skip(StubServer.LOG.length());
        BufferedReader input = new BufferedReader(new FileReader(INPUT));
        // Lines written before the start are skipped, so old commands are not replayed.
        input.skip(INPUT.length());

        AppDriver driver = new AppDriver();
        MainActivity activity = driver.startApp();
        String shown = "";
        CharSequence toast = null;
        while (true) {
            driver.idle(100);
            // Checked on every pass because the request can come after startApp. AppDriver creates
            // the service at most once.
            driver.startRequestedService();
            // takeSms clears what it returns, so each text is printed and reported once. Its parts
            // are joined back into one message for printing.
            ShadowSmsManager.TextMultipartParams sms = driver.takeSms();
            if (sms != null) {
                System.out.println("radio: SMS to " + sms.getDestinationAddress() + ": " + String.join("", sms.getParts()));
                AppDriver.fire(sms.getSentIntents(), Activity.RESULT_OK);
                AppDriver.fire(sms.getDeliveryIntents(), Activity.RESULT_OK);
            }
            // Each recorded activity start is consumed here, so it is printed only once.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                System.out.println("activity asked for: " + started.getAction() + " " + started.getData() + " " + started.getType());
            }
            // The comparison is by reference: only a toast text object different from the last
            // printed one is printed.
            if (ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast() != toast) {
                toast = ShadowToast.getTextOfLatestToast();
                System.out.println("toast: " + toast);
            }
            String screen = "screen: " + texts(activity.getWindow().getDecorView());
            // Tap targets are searched in this list's order. Each showing dialog is inserted at
            // the front, so the newest dialog comes first and the activity window last.
            List<View> windows = new ArrayList<>();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    screen += "\ndialog: " + texts(dialog.getWindow().getDecorView());
                    windows.add(0, dialog.getWindow().getDecorView());
                }
            }
            windows.add(activity.getWindow().getDecorView());
            // The screen and its dialogs are printed only when their joined texts differ from the
            // last print.
            if (!screen.equals(shown)) {
                System.out.println(screen);
                shown = screen;
            }
            for (String line; (line = stubLog.readLine()) != null; ) {
                System.out.println("stub: " + line);
            }
            for (String line; (line = input.readLine()) != null; ) {
                System.out.println("> " + line);
                if (line.equals("back")) {
                    // The phone's Back key, which reaches the activity as key events.
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                } else if (line.startsWith("tap ")) {
                    View view = null;
                    // The first window holding a matching shown view wins. substring(4) drops the
                    // "tap " prefix.
                    for (int i = 0; i < windows.size() && view == null; i++) {
                        view = find(windows.get(i), line.substring(4));
                    }
                    // This is reported when no shown view carries that exact text, or when neither
                    // a list row nor a clickable ancestor takes the tap.
                    if (view == null || !tap(view)) {
                        System.out.println("nothing to tap shows " + line.substring(4));
                    }
                }
            }
            // Preferences are saved after every pass because the run only ends when stopped.
            copy(appPrefs, PREFS);
        }
    }

    /** The views on screen at and under the given one, parents before their children. */
    private static List<View> shownViews(View view, List<View> out) {
        // isShown is false when the view or any ancestor is not visible, and an empty visible
        // rectangle drops views that are clipped or off screen. A dropped parent drops its whole
        // subtree.
        if (view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            out.add(view);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    shownViews(((ViewGroup) view).getChildAt(i), out);
                }
            }
        }
        return out;
    }

    /** A text's words, or an image's description. */
    private static CharSequence shows(View view) {
        // Buttons count as text here because they are TextViews. Any other view shows nothing, so
        // texts and find skip it.
        return view instanceof TextView ? ((TextView) view).getText() : view instanceof ImageView ? view.getContentDescription() : null;
    }

    /** The texts shown, the selected one (a tab) in brackets. */
    private static String texts(View root) {
        StringBuilder out = new StringBuilder();
        for (View view : shownViews(root, new ArrayList<>())) {
            CharSequence text = shows(view);
            if (text != null && text.length() > 0) {
                // Texts "A" and a selected "B" give "A | [B]".
                out.append(out.length() > 0 ? " | " : "").append(view.isSelected() ? "[" + text + "]" : text);
            }
        }
        return out.toString();
    }

    private static View find(View root, String text) {
        for (View view : shownViews(root, new ArrayList<>())) {
            CharSequence shows = shows(view);
            // contentEquals compares the typed text with the shown characters exactly, including
            // case. The first match in parent-before-child order is returned.
            if (shows != null && text.contentEquals(shows)) {
                return view;
            }
        }
        return null;
    }

    /** Clicks the list row that holds the view, or the view or its nearest clickable ancestor. */
    private static boolean tap(View view) {
        // Climbs from the view through its parents and stops when a parent is not a View, as at
        // the window's root.
        for (View child = view; child != null; child = child.getParent() instanceof View ? (View) child.getParent() : null) {
            // A row of an AbsListView, such as a dialog's item list, is clicked through
            // performItemClick, so the list's item listener receives the row's position and id.
            if (child.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) child.getParent();
                int position = list.getPositionForView(child);
                return list.performItemClick(child, position, list.getItemIdAtPosition(position));
            }
            // Otherwise the nearest clickable view on the way up takes the click, so tapping a
            // label inside a clickable container clicks the container.
            if (child.isClickable()) {
                return child.performClick();
            }
        }
        return false;
    }

    private static void copy(File from, File to) throws Exception {
        File[] files = from.listFiles();
        // listFiles returns null when the directory does not exist, as on a first run with no
        // saved preferences, and then nothing is copied.
        if (files == null) {
            return;
        }
        to.mkdirs();
        for (File file : files) {
            // Existing files are overwritten, and files present only in the target are left in
            // place.
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
