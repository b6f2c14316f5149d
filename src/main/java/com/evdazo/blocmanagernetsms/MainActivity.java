/*
 * Hosts the app's screens and gates startup on phone-state and SMS permissions, plus the
 * foreground-service permission on Android P and later. Once permissions are granted it starts
 * SmsService and navigates to the screen restored from saved state. While resumed, it marks the
 * service active and runs a one-minute timer that asks the service to update its agenda; onPause
 * clears the flag and cancels the timer. Once per calendar day it fetches version JSON over the
 * shared OkHttpClient and offers a dialog that starts an UpdateApp download when the server
 * version is higher.
 */
package com.evdazo.blocmanagernetsms;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.evdazo.blocmanagernetsms.models.UpdateResponse;
import com.evdazo.blocmanagernetsms.utils.UtilPermissions;

import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends AppCompatActivity {
    /**
     * The FOREGROUND_SERVICE permission exists only from API 28, so onCreate picks this list on P
     * and later and the shorter list otherwise.
     */
    private static final String[] ALL_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS, Manifest.permission.FOREGROUND_SERVICE};
    private static final String[] ALL_PERMISSIONS_WITHOUT_FOREGROUND = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS};
    /**
     * Screen codes are stored in the saved-instance Bundle and read back by navigateToMainScreen,
     * so the values must stay distinct.
     */
    private static final int HOME_SCREEN = 0;
    private static final int CONTACT_DETAILS_SCREEN = 1;
    private static final int HISTORY_DETAILS_SCREEN = 2;
    private static final int ALL_PERMISSIONS_CODE = 1000;
    private static final String SHARED_PREFS_NAME = "E-Bloc SMS";
    /**
     * Preference keys for the last update-check date; the stored month uses Calendar.MONTH, which
     * is zero-based.
     */
    private static final String LAST_CHECKED_DATE_DAY = "last_checked_date_day";
    private static final String LAST_CHECKED_DATE_MONTH = "last_checked_date_month";
    private static final String LAST_CHECKED_DATE_YEAR = "last_checked_date_year";
    /**
     * Timer delay and period in milliseconds (60 000).
     */
    private static final int ONE_MINUTE = 60 * 1000;

    /**
     * navigateToMainScreen only navigates when this is null, so it runs on a fresh start and not
     * after recreation.
     */
    private Bundle savedInstanceState;
    /**
     * Filled by shouldCheckForUpdates and written back by updateLastCheckedDate, so the save only
     * holds a correct date after a check ran in this instance.
     */
    int currentYear, currentMonth, currentDay;

    private int mainScreen = HOME_SCREEN;
    private int id;
    private String name = "";
    private Timer timer;
    UpdateResponse updateResponse;
    NavigationController navController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept because launchApp may run later, from onRequestPermissionsResult, after onCreate
        // has returned.
        this.savedInstanceState = savedInstanceState;
        // The screen must be restored before any navigation happens in launchApp.
        getSelectedScreen(savedInstanceState);

        setContentView(R.layout.activity_main);
        attachNavigationController();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            askForPermissions(ALL_PERMISSIONS_CODE, ALL_PERMISSIONS);
        } else {
            askForPermissions(ALL_PERMISSIONS_CODE, ALL_PERMISSIONS_WITHOUT_FOREGROUND);
        }
    }

    private void getSelectedScreen(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Without a default, a missing key gives 0, which is HOME_SCREEN.
            mainScreen = savedInstanceState.getInt("mainScreen");
            id = savedInstanceState.getInt("id", 0);
            name = savedInstanceState.getString("name", "");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is read by checkServiceStatus and cleared again in onPause.
        SmsService.setActiv(true);
        attachServiceListener();
        checkForUpdateInBackground();
    }

    private void attachServiceListener() {
        // Schedule a service status check every minute
        timer = new Timer();
        // The first run comes after one minute, then one runs every minute. TimerTask runs on the
        // timer's own thread, so checkServiceStatus posts its work to the UI thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                checkServiceStatus();
            }
        }, ONE_MINUTE, ONE_MINUTE);
    }

    // check if a new update agenda command should be sent
    private void checkServiceStatus() {
        runOnUiThread(() -> {
            // Both conditions must hold; the active check skips a tick that was posted before
            // onPause cleared the flag.
            if (SmsService.isStarted() && SmsService.getActiv()) {
                SmsService.updateAgenda();
            }
        });
    }

    private void attachNavigationController() {
        navController = NavigationController.getInstance();
        navController.attachMainActivity(this);
    }

    private void askForPermissions(int requestCode, String... permissions) {
        // If every permission is already granted, the app launches at once without a system
        // dialog; otherwise the result arrives in onRequestPermissionsResult.
        if (UtilPermissions.hasPermissions(this, permissions)) {
            launchEvent(requestCode);
        } else {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    private void launchEvent(int requestCode) {
        if (requestCode == ALL_PERMISSIONS_CODE) {
            launchApp();
        }
    }

    // handle permissions asked for the app to function
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ALL_PERMISSIONS_CODE) {
            // A single denied permission makes this false and brings up the retry dialog.
            boolean granted = checkGrantResults(grantResults);
            if (granted) {
                launchApp();
            } else {
                // show dialog to ask for permissions once more
                openAlertDialog(getText(R.string.permissions_title).toString(), getText(R.string.permissions_text).toString(), ALL_PERMISSIONS_CODE);
            }
        }
    }

    private void launchApp() {
        // The service is started before navigating, so screens opened next find it running.
        startSmsService();
        navigateToMainScreen();
    }

    private void navigateToMainScreen() {
        if (savedInstanceState == null) {
            // An unknown screen code matches no case and navigates nowhere.
            switch (mainScreen) {
                case HOME_SCREEN:
                    navController.navigateToMainScreen();
                    break;
                case CONTACT_DETAILS_SCREEN:
                    navController.navigateToContactDetails(id, name);
                    break;
                case HISTORY_DETAILS_SCREEN:
                    navController.navigateToHistoryDetails(id, name);
                    break;
            }
        }
    }

    // check if an update should be searched
    private void checkForUpdateInBackground() {
        if (shouldCheckForUpdates()) {
            checkServerForUpdate();
        }
    }

    public boolean shouldCheckForUpdates() {
        // All three values default to 0. Because DAY_OF_MONTH is never 0, the first run always
        // checks.
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        int lastCheckedDateYear = preferences.getInt(LAST_CHECKED_DATE_YEAR, 0);
        int lastCheckedDateMonth = preferences.getInt(LAST_CHECKED_DATE_MONTH, 0);
        int lastCheckedDateDay = preferences.getInt(LAST_CHECKED_DATE_DAY, 0);

        // For example, a stored day of 5 and a current day of 6 return true even when the month
        // and year match.
        currentYear = Calendar.getInstance().get(Calendar.YEAR);
        currentMonth = Calendar.getInstance().get(Calendar.MONTH);
        currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        // The date is saved only from the update dialog's buttons. When no newer version is
        // reported, or the request fails, every onResume asks the server again.
        return (currentDay != lastCheckedDateDay || currentMonth != lastCheckedDateMonth || currentYear != lastCheckedDateYear);
    }

    // request the latest app version
    private void checkServerForUpdate() {
        OkHttpClient httpClient = ((BlocManagerNetSmsApp) getApplication()).getHttpClient();
        Request getRequest = new Request.Builder()
                .url("https://updates.example/sync/AndroidGetVersionSms.php")
                .build();

        // enqueue is asynchronous and its callbacks run off the UI thread, which is why the dialog
        // is posted through runOnUiThread.
        httpClient.newCall(getRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures are only logged; there is no retry, and the date stays unsaved.
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Expects a JSON array whose first object carries result, version and link.
                    // With an empty array, the new UpdateResponse keeps its fields unset.
                    JSONArray resultSet = new JSONArray(response.body().string());
                    // Replaces the field that updateAppInBackground later reads for the download
                    // link.
                    updateResponse = new UpdateResponse();
                    if(resultSet.length() > 0) {
                        updateResponse.setResult(resultSet.getJSONObject(0).getString("result"));
                        updateResponse.setVersion(resultSet.getJSONObject(0).getString("version"));
                        updateResponse.setLink(resultSet.getJSONObject(0).getString("link"));
                    }

                    if(isNewAppVersion(updateResponse)) {
                        runOnUiThread(() -> showUserUpdateDialog());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean isNewAppVersion(UpdateResponse updateResponse) {
        // The result must equal "ok" exactly, and the server version must be strictly higher.
        return updateResponse.getResult().equals("ok") && isServerVersionHigher(updateResponse.getVersion());
    }

    // compare the latest version returned by the server to the one registered on the device
    private boolean isServerVersionHigher(float serverVersion) {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // versionName is parsed as a float. With "8.0" installed, a server version of 8.1
            // returns true, while 8.0 returns false.
            float ourVersion = Float.parseFloat(pInfo.versionName);
            if (serverVersion > ourVersion) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void showUserUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        final AlertDialog ad =  builder.create();
        // The dialog cannot be cancelled, so the user must pick a button. Both buttons record
        // today's date, which stops the prompt until the date changes.
        builder.setTitle(R.string.update_title).setMessage(R.string.update_text)
                .setPositiveButton(R.string.permission_yes, (dialogInterface, i) -> {
                    updateAppInBackground();
                    ad.dismiss();
                    updateLastCheckedDate();
                })
                .setNegativeButton(R.string.permission_no, (dialogInterface, i) -> {
                    ad.dismiss();
                    updateLastCheckedDate();
                })
                .setIcon(R.drawable.ic_launcher)
                .setCancelable(false)
                .show();
    }

    // start the update task with the download link
    private void updateAppInBackground() {
        UpdateApp updateApp = new UpdateApp();
        updateApp.setContext(getApplicationContext());
        // Uses the link from the most recent onResponse, so this only makes sense after a response
        // has set updateResponse.
        updateApp.execute(updateResponse.getLink());
    }

    // save to shared preferences when the app was last checked for updates
    private void updateLastCheckedDate() {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Writes the date captured by the last shouldCheckForUpdates call; apply saves
        // asynchronously.
        editor.putInt(LAST_CHECKED_DATE_YEAR, currentYear);
        editor.putInt(LAST_CHECKED_DATE_MONTH, currentMonth);
        editor.putInt(LAST_CHECKED_DATE_DAY, currentDay);
        editor.apply();
    }

    /**
     * Records the screen to restore later. For HOME_SCREEN, id and name keep their previous
     * values, and unknown codes change nothing.
     */
    public void setMainScreen(int screen, int id, String name) {
        switch (screen) {
            case HOME_SCREEN:
                mainScreen = HOME_SCREEN;
                break;
            case CONTACT_DETAILS_SCREEN:
                mainScreen = CONTACT_DETAILS_SCREEN;
                this.id = id;
                this.name = name;
                break;
            case HISTORY_DETAILS_SCREEN:
                mainScreen = HISTORY_DETAILS_SCREEN;
                this.id = id;
                this.name = name;
                break;
        }
    }

    private void openAlertDialog(String title, String message, int event) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        final AlertDialog ad =  builder.create();
        builder.setTitle(title).setMessage(message)
                .setPositiveButton(R.string.permission_yes, (dialogInterface, i) -> {
                    // Yes re-runs the same permission request, which either shows the system
                    // dialog again or launches directly if permissions are now granted.
                    if(event == ALL_PERMISSIONS_CODE) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            askForPermissions(ALL_PERMISSIONS_CODE, ALL_PERMISSIONS);
                        } else {
                            askForPermissions(ALL_PERMISSIONS_CODE, ALL_PERMISSIONS_WITHOUT_FOREGROUND);
                        }
                    }
                })
                .setNegativeButton(R.string.permission_no, (dialogInterface, i) -> {
                    // No ends the app entirely: it finishes the activity, then exits the process.
                    ad.dismiss();
                    finish();
                    System.exit(0);
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private boolean checkGrantResults(int[] grantResults) {
        // Returns false at the first denial. An empty array contains no denial and counts as
        // granted.
        for(int grantResult : grantResults) {
            if(grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    private void startSmsService() {
        // From Android O the service is started with startForegroundService; earlier versions use
        // a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(MainActivity.this, SmsService.class));
        } else {
            startService(new Intent(MainActivity.this, SmsService.class));
        }
        SmsService.updateAgenda();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the launcher's home intent instead of popping the back stack. The activity is
        // only moved to the background, and returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //on back button, go to the home screen instead of the previous back stack screen
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in getSelectedScreen.
        outState.putInt("mainScreen", mainScreen);
        outState.putInt("id", id);
        outState.putString("name", name);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume, so agenda updates from the timer only happen while this activity is
        // in front.
        SmsService.setActiv(false);
        unregisterTimer();
    }

    private void unregisterTimer() {
        if (timer != null) {
            timer.cancel();
            // Nulling the field makes a repeated call do nothing.
            timer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service is stopped only when the activity is really finishing, not when it is
        // recreated, for example on rotation.
        if (isFinishing()) {
            stopSmsService();
        }
    }

    private void stopSmsService() {
        stopService(new Intent(this, SmsService.class));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the whole process is killed if no fragment remains.
        if (!isAnyScreenShown()) {
            Process.killProcess(Process.myPid());
        }
    }

    private boolean isAnyScreenShown() {
        // Any attached fragment counts as a shown screen.
        return !getSupportFragmentManager().getFragments().isEmpty();
    }
}
