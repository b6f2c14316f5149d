/*
 * Shows the device id and a progress bar that follows SmsService's message counters, redrawing
 * only when those counters change. Two triggers call updateUI: a broadcast receiver for the action
 * "com.evdazo.blocmanagernetsms" whose "isServiceStarted" extra is true, and a Timer that polls
 * the service every second on a background thread and hops to the UI thread. Both are set up in
 * onResume and torn down in onPause, so updates arrive only while the fragment is resumed.
 */
package com.evdazo.blocmanagernetsms.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.evdazo.blocmanagernetsms.MainFragment;
import com.evdazo.blocmanagernetsms.R;
import com.evdazo.blocmanagernetsms.SmsService;
import com.evdazo.blocmanagernetsms.base.BaseFragment;

import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment extends BaseFragment {

    TextView textViewSeria;
    ProgressBar progressBar;

    /**
     * Counts last drawn on the bar; starting at 0 means any nonzero count from the service
     * triggers the first redraw.
     */
    int iMesajeTotal        = 0;
    int iMesajeTrimise      = 0;
    int iPrecError          = -1;

    private static final int ONE_SECOND             = 1000;
    
    private Timer timer;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_home;
    }

    @Override
    protected void setupViews(View view) {
        initUiElements();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerBroadcastReceiver();

        // Draws the current progress at once instead of waiting a second for the first timer tick.
        if (SmsService.isStarted()) {
            if (SmsService.getActiv()) {
                updateUI();
            }
        }
        attachServiceListener();
    }

    /**
     * Looks the views up through the activity rather than the fragment view, and does nothing
     * while detached; updateUI calls it each time, so the references are refreshed.
     */
    public void initUiElements() {
        if (getActivity() != null) {
            textViewSeria = getActivity().findViewById(R.id.textViewSeria);

            progressBar = getActivity().findViewById(R.id.progressBarSMS);
            if (progressBar != null) {
                Drawable background = ContextCompat.getDrawable(getActivity(), R.drawable.custom_progressbar);
                progressBar.setProgressDrawable(background);
            }
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            textViewSeria.setText(SmsService.getOrCreateDeviceId());
        }
    }

    public void updateActionBar() {
        MainFragment parentFragment = (MainFragment) getParentFragment();
        if (parentFragment != null) {
            parentFragment.loadNormalBar();
            parentFragment.removeActionBarClickListener();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(broadcastReceiver);
        unregisterTimer();
    }

    private void updateUI() {
        initUiElements();

        int iMesaje = SmsService.getMesajeTotal();
        int iTrimise = SmsService.getMesajeTrimise();
        int error = SmsService.getError();
        if (error != iPrecError) {
            iPrecError = error;
        }

        // Example: cached 0/0 and the service reports 10 total and 3 sent, so the max becomes 10
        // and progress 3; a later 10/5 only moves progress to 5.
        if (iMesaje != iMesajeTotal || iTrimise != iMesajeTrimise)
        {
            if (iMesaje != iMesajeTotal) {
                progressBar.setMax(iMesaje);
                progressBar.setProgress(iTrimise);
            }
            else if (iTrimise != iMesajeTrimise) {
                progressBar.setProgress(iTrimise);
            }

            // When every message is sent, resetting lastSent to 0 lets the toast show once per
            // batch, and the bar returns to empty; the cache then equals the counts, so the bar
            // stays empty until they change.
            if (iMesaje != 0 && iMesaje == iTrimise) {
                if (SmsService.getLastSent() != 0) {
                    SmsService.setLastSent(0);
                    Toast.makeText(getActivity(), iTrimise + " mesaje trimise cu succes", Toast.LENGTH_LONG).show();
                }
                progressBar.setProgress(0);
            }
            iMesajeTotal = iMesaje;
            iMesajeTrimise = iTrimise;
        }
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean bServiceStarted = intent.getExtras().getBoolean("isServiceStarted");

            if (bServiceStarted) {
                updateUI();
            }
        }
    };

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evdazo.blocmanagernetsms");

        getActivity().registerReceiver(broadcastReceiver, filter);
    }

    private void attachServiceListener() {
        // First tick comes after one second, then one every second.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkServiceStatus();
            }
        }, ONE_SECOND, ONE_SECOND);
    }

    private void checkServiceStatus() {
        // Views may only be touched on the main thread, so the check runs there.
        getActivity().runOnUiThread(() -> {
            if (SmsService.isStarted() && SmsService.getActiv()) {
                updateUI();
            }
        });
    }

    /**
     * The null check makes repeated calls harmless; a cancelled Timer cannot be scheduled again,
     * so onResume builds a new one.
     */
    private void unregisterTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
