/*
 * Runs a timed loading overlay that swallows taps while a CountDownTimer advances a progress bar
 * for 3000 ms, then hides the overlay. When either view is null, no timer starts and nothing is
 * changed.
 */
package com.cydaren.livewidget.helpers;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class LoadingHelper {
    RelativeLayout loadingContainerR;
    public ProgressBar progressBar;

    CountDownTimer loadingTimer;
    int pStatus = 0;
    int loadingDuration = 3000;
    int loadingTick = 20;

    public LoadingHelper(RelativeLayout loadingContainerR, ProgressBar progressBar) {
        this.loadingContainerR = loadingContainerR;
        this.progressBar = progressBar;

        if( progressBar != null && loadingContainerR != null ) {
            progressBar.setMax(loadingDuration);
            // An empty listener consumes taps so views under the overlay do not receive them.
            loadingContainerR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { }
            });

            loadingTimer = new CountDownTimer(loadingDuration, loadingTick) {
                public void onTick(long millisUntilFinished) {
                    // Progress counts elapsed milliseconds against a max of loadingDuration,
                    // rising by 20 per tick and capped at 3000.
                    pStatus += loadingTick;
                    // Update the progress bar and display the
                    //current value
                    if( pStatus<=loadingDuration && LoadingHelper.this.progressBar != null ) LoadingHelper.this.progressBar.setProgress(pStatus);
                }

                public void onFinish() {
                    hideLoading();
                }
            }.start();
        }
    }


    /**
     * May be called before the timer ends; the timer is not cancelled and calls this again on
     * finish.
     */
    public void hideLoading(){
        // Sets progress to 100 out of the 3000 maximum just before the container is hidden.
        if( progressBar!=null ) progressBar.setProgress(100);
        if( loadingContainerR!=null ) {
            loadingContainerR.setOnClickListener(null);
            loadingContainerR.setVisibility(View.GONE);
        }
    }
}
