/*
 * Shows a tabbed set of explanation pages and answers CMSMain's banner, sticker, ad and loading
 * callbacks. onCreate sizes the title to the screen width. Each onResume hands the activity to
 * CMSMain, rebuilds the pager and tab strip through updateTabs, and creates the loading overlay,
 * and onPause pauses CMSMain. When hideLoading arrives, the overlay is hidden and a dialog appears
 * if no LiveWidgetProvider widget is placed. Back, or the exit view, sets RESULT_OK, drops the
 * pager and adapter references and finishes.
 */
package com.cydaren.livewidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydaren.livewidget.helpers.LoadingHelper;
import com.kovacnicaCmsLibrary.CMSMain;

import java.util.Date;

public class ExplanationActivity extends Activity implements CMSMain.CMSMainInterface {
    public static final String LOG_TAG = "ExplanationActivity";

    ExplanationsSectionsPagerAdapter mExplanationsSectionsPagerAdapter;
    LoadingHelper mLoadingHelper;
    ViewPager mViewPager;
    boolean cmsShouldExit = false;

    public ExplanationsSectionsPagerAdapter getSectionsPagerAdapter() {
        return mExplanationsSectionsPagerAdapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before adjustTitleSize, which looks up title_explanations in this layout.
        setContentView(R.layout.activity_explanation);

        // Adjust title size
        adjustTitleSize();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Init stuff
        CMSMain.resume(this, this);

        // Because this runs on every resume, each resume builds a fresh adapter with fresh
        // Explanation fragments.
        updateTabs();

        // Loading screen
        mLoadingHelper = new LoadingHelper((RelativeLayout)findViewById(R.id.loadingContainerR), (ProgressBar)findViewById(R.id.progressBarLoading));
    }

    @Override
    protected void onPause() {
        super.onPause();
        CMSMain.pause(this);
    }

    @Override
    public void onBackPressed() {
        // If CMSMain.onBackPressed returns true, the press is consumed there and the activity
        // stays open; only false leads to leaving.
        if (!CMSMain.onBackPressed()) {
            // The result is set first: super.onBackPressed finishes and hands it to the caller.
            Intent returnIntent = new Intent();
            setResult(RESULT_OK,returnIntent);
            super.onBackPressed();

            // Remove views
            mViewPager.setAdapter(null);
            // From here on, mViewPager and mExplanationsSectionsPagerAdapter are null, so nothing
            // later in this instance may touch them.
            mViewPager.removeAllViews();
            mViewPager = null;

            // The adapter's public fragment fields are cleared before the adapter reference
            // itself, and then System.gc asks the VM to collect.
            mExplanationsSectionsPagerAdapter.samsungExplanation = null;
            mExplanationsSectionsPagerAdapter.htcExplanation = null;
            mExplanationsSectionsPagerAdapter.sonyExplanation = null;
            mExplanationsSectionsPagerAdapter.huaweiExplanation = null;
            mExplanationsSectionsPagerAdapter.android23Explanation = null;
            mExplanationsSectionsPagerAdapter = null;
            System.gc();

            finish();
        }
    }

    private void adjustTitleSize() {
        TextView titleTv = (TextView) findViewById(R.id.title_explanations);

        String text = titleTv.getText().toString();
        Paint textPaint = titleTv.getPaint();

        // The screen width is passed as both limits, so the title grows until its width or its
        // height reaches that value.
        int maxTextSize = findMaxFontSizeToFitWidth(text, MainActivity.screenWidth,
                MainActivity.screenWidth, textPaint);
        titleTv.setTextSize(maxTextSize / MainActivity.scale);
    }

    /**
     * Grows the size from 10 in steps of 50, and when either dimension overflows it steps back and
     * halves the step. Example for text that fits up to 85: 60 fits; 110 overflows, so it goes
     * back to 60 with a step of 25; 85 fits; 110 overflows again, so it goes back to 85 with a
     * step of 12; then 97, 91, 88 and 86 each overflow and halve the step to 0. The loop ends
     * there and returns 84. The loop also stops when a dimension exactly equals its limit.
     */
    public static int findMaxFontSizeToFitWidth(String text_to_fit, int max_width,
                                             int max_height, Paint p)
    {
        Rect bounds = new Rect();
        int text_height = 10;
        int step = 50; // initial step

        do
        {
            text_height += step;
            p.setTextSize(text_height);
            p.getTextBounds(text_to_fit, 0, text_to_fit.length(), bounds);

            if(bounds.width() > max_width || bounds.height() > max_height)
            {
                // size has gone over the edge of the control,
                // revert to last size that was in bounds
                text_height -= step; // revert to last good value
                step /= 2; // halve the step

                p.setTextSize(text_height);
                p.getTextBounds(text_to_fit, 0, text_to_fit.length(), bounds);
            }
        } while (step > 0 && bounds.width() < max_width && bounds.height() < max_height);

        text_height -= 1;
        return text_height;
    }

    private void updateTabs() {
        mExplanationsSectionsPagerAdapter = new ExplanationsSectionsPagerAdapter(getFragmentManager(), this);
        mViewPager = (ViewPager) findViewById(R.id.pagerExp);
        mViewPager.setAdapter(mExplanationsSectionsPagerAdapter);
        PagerTabStrip tabs = (PagerTabStrip) findViewById(R.id.pager_title_strip_exp);
        tabs.setTabIndicatorColor(getResources().getColor(R.color.tab_indicator_color));
        tabs.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        // Unselected titles are drawn at half opacity. The starting page is then chosen by a
        // case-insensitive match on Build.MANUFACTURER, and any other maker falls back to position
        // 0, so TAB_POSITION_ANDROID_2_3 is never picked here.
        tabs.setNonPrimaryAlpha(0.5f);

        //Set current tab depending on manifacturer
        if (Build.MANUFACTURER.equalsIgnoreCase("htc"))
            mViewPager.setCurrentItem(ExplanationsSectionsPagerAdapter.TAB_POSITION_HTC);
        else if (Build.MANUFACTURER.equalsIgnoreCase("huawei"))
            mViewPager.setCurrentItem(ExplanationsSectionsPagerAdapter.TAB_POSITION_HUAWEI);
        else if (Build.MANUFACTURER.equalsIgnoreCase("sony"))
            mViewPager.setCurrentItem(ExplanationsSectionsPagerAdapter.TAB_POSITION_SONY);
        else
            mViewPager.setCurrentItem(ExplanationsSectionsPagerAdapter.TAB_POSITION_SAMSUNG);

        // The exit view goes through onBackPressed, so CMSMain still gets first chance at it.
        findViewById(R.id.exit_explanations).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Counts placed LiveWidgetProvider widgets, and the dialog appears only when there are none.
     * Its positive button does nothing beyond the dialog's default dismissal. Since hideLoading
     * calls this, the check repeats on every such callback.
     */
    private void showNoWidgetAlert() {
        //Get number of Dolphin Widgets
        ComponentName name = new ComponentName(this, LiveWidgetProvider.class);
        int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(name);

        //If its 0, show alert that notifies user
        if (ids.length < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.alert_title_notice))
                    .setMessage(getString(R.string.alert_message_add_widget))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .setIcon(R.drawable.notice_icon)
                    .show();
        }
    }

    /*
    BEGIN CMS SECTION - CMSMainInterface interface.
    */
    @Override
    public void onCMSReady(boolean isRewardAvaliable) {
        //Nothing to do here
    }

    /**
     * The view is fetched for the bannerId string, not for the actionId passed in. A null view
     * leaves bannerR unchanged, and removeAllViews keeps repeated callbacks from stacking banners.
     */
    @Override
    public void bannerAvaiableForActionID(String actionId) {
        //Set loaded banner
        ViewGroup banner = CMSMain.bannerViewForActionID(this, getString(R.string.bannerId));
        if (banner != null) {
            RelativeLayout bannerR = (RelativeLayout) findViewById(R.id.bannerR);
            bannerR.removeAllViews();
            bannerR.addView(banner);
            bannerR.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void bannerUnavaibleForActionID(String actionId) {
        findViewById(R.id.bannerR).setVisibility(View.GONE);
    }

    @Override
    public void fullScreenADdisplayedForActionID(String actionId) {
        //Nothing to do here
    }

    /**
     * Finishes only when the closed ad's id matches appExitInterstitialId, ignoring case, and
     * cmsShouldExit is true; otherwise closing an ad leaves the activity open.
     */
    @Override
    public void fullScreenADclosedForActionID(String actionId) {
        //If user just closed addAppExitAD, exit activity
        if (actionId.equalsIgnoreCase(getString(R.string.appExitInterstitialId)) && cmsShouldExit) {
            finish();
        }
    }

    @Override
    public void stickeeAvaiableForActionID(String actionId) {
        // Any exception from showing the sticker is caught and only logged at info level.
        try
        {
            //Show stickeez, first parameter is this activity, second is id from cms server
            CMSMain.showStickeeForActionID(this, getString(R.string.stickeezId));
        } catch (Exception e) {
            Log.i(LOG_TAG, "Pukao poziv za stickeez!");
        }
    }

    @Override
    public void stickeeViewAvaiableForActionID(String actionId) {
        //Get ref to stickeez holding object
        RelativeLayout stickyR = (RelativeLayout) findViewById(R.id.stickyR);
        if (stickyR != null) {
            //Get stickeez
            ViewGroup sticky = CMSMain.stickyViewForActionID(this, getString(R.string.stickeezId));

            //If its not null, add it
            if (sticky != null) {
                // The sticker is a square a fifth of the shorter screen side, so 1080 by 1920
                // gives 216 by 216. Old children are removed first, so only one sticker is shown.
                int stickySize = Math.min(MainActivity.screenWidth, MainActivity.screenHeight) / 5;
                sticky.setLayoutParams(new RelativeLayout.LayoutParams(stickySize, stickySize));
                stickyR.removeAllViews();
                stickyR.addView(sticky);
            }
        }
    }

    @Override
    public void nativeAvaiableForActionID(String actionId) {
        //Nothing to do here
    }

    @Override
    public void onRewardForVideo() {
        //Nothing to do here
    }

    @Override
    public void onGetCurrentServerTime(Date currentTime) {
        //Nothing to do here
    }

    /**
     * onResume assigns mLoadingHelper only after CMSMain.resume, so the null check covers this
     * callback arriving earlier. The widget check runs either way.
     */
    @Override
    public void hideLoading() {
        //Hide loading
        if (mLoadingHelper != null)
            mLoadingHelper.hideLoading();

        //Notify user that he should run widget
        showNoWidgetAlert();
    }
    /*
    Finish CMS Section
    */
}
