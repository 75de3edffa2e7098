/*
 * Lets the user pick how one widget's animation is used (always on screen, missed call or SMS),
 * saved as an int in the "app_prefs" shared preferences under a key built from the animation
 * number and widget id. onCreateDialog builds the view, wires the three rows to one click
 * listener, lays out any native ads already received, shows the dialog and then moves it below the
 * pager tab strip. On Android M and later, SMS and missed-call choices go to MainActivity's
 * permission checks with this fragment and the usage. Every other choice goes straight to
 * commitUsageChange. On dismiss it shows either a notice or an interstitial, and ads can still
 * arrive after creation through submitNativeAd.
 */
package com.cydaren.livewidget.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerTabStrip;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydaren.livewidget.MainActivity;
import com.cydaren.livewidget.R;
import com.cydaren.livewidget.customComponents.AutoResizeTextView;
import com.cydaren.livewidget.customComponents.FillableWithNativeAds;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class UsageSelectionDialog extends DialogFragment implements FillableWithNativeAds {
    private static final String LOG_TAG = "UsageSelectionDialog";

    public static final int ANIMATION_USAGE_NOTIFICATION_MENU = -1;
    /**
     * Usage values stored in preferences; each selection row's tag string must parse to one of
     * these.
     */
    public static final int ANIMATION_USAGE_ALWAYS_ON_SCREEN = 0;
    public static final int ANIMATION_USAGE_MISSED_CALL = 1;
    public static final int ANIMATION_USAGE_SMS = 2;
    public static final int ANIMATION_USAGE_ALARM = 3;
    public static final String ACTION_UPDATE_SELECTED_USAGE = "ACTION_UPDATE_SELECTED_USAGE";
    public static final String fragmentTag = "fragment_UsageSelectionDialog";

    SharedPreferences prefs;

    TextView usageForMissedCall_selectionText;
    TextView usageForSMS_selectionText;

    RadioButton usageAlwaysOnScreen_selectionRb;
    RadioButton usageForMissedCall_selectionRb;
    RadioButton usageForSMS_selectionRb;
    String animationUsageKey;

    AlertDialog usageSelectionDialog;
    /**
     * Set when OK is pressed while the saved usage is not always-on-screen; onDismiss reads and
     * clears it to choose the notice over the interstitial.
     */
    boolean showInvisibilityAlert = false;

    /**
     * Ads received so far; the ad at index i is shown in nativeAdMainContainer[i], and
     * needsNativeAd stops asking once this list reaches maxNumOfNativeAds.
     */
    public ArrayList<CMSAd> nativeAds = new ArrayList<>();
    View[] nativeAdMainContainer;
    int maxNumOfNativeAds = 1;

    /**
     * The animation number (0..3) and the widget id select which preference key the dialog reads
     * and writes.
     */
    public static UsageSelectionDialog getInstance(int animationNum, int widgetId){
        UsageSelectionDialog fragment = new UsageSelectionDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("AnimationNumKey", animationNum);
        bundle.putInt("WidgetIdKey", widgetId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        prefs = getActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

        int currWidgetId = getArguments().getInt("WidgetIdKey");
        String currWidgetIdSuffix = "_" + String.valueOf(currWidgetId);
        // One key per animation and widget, for example animation 1 of widget 7 gives
        // "Animation_2_SelectedUsage_7".
        animationUsageKey = "Animation_" + (getArguments().getInt("AnimationNumKey") + 1) + "_SelectedUsage" + currWidgetIdSuffix;

        LinearLayout usageSelection = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.layout_usage_selection_dialog, null);
        usageForMissedCall_selectionText = (TextView) usageSelection.findViewById(R.id.notification_for_missed_calls_selection_text);
        usageForSMS_selectionText = (TextView) usageSelection.findViewById(R.id.notification_for_sms_selection_text);

        usageAlwaysOnScreen_selectionRb = (RadioButton) usageSelection.findViewById(R.id.animation_usage_always_on_screen_rb);
        usageForMissedCall_selectionRb = (RadioButton) usageSelection.findViewById(R.id.notification_for_missed_calls_rb);
        usageForSMS_selectionRb = (RadioButton) usageSelection.findViewById(R.id.notification_for_sms_rb);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newUsage = ANIMATION_USAGE_ALWAYS_ON_SCREEN;
                // The tapped row's tag must be a numeric string; a missing, non-string or
                // non-numeric tag only logs a warning and falls back to always-on-screen.
                try {
                    newUsage = Integer.parseInt((String) v.getTag());
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Izbor animation usage: ne moze u int");
                }
                // From Android M on, these two usages need runtime permissions, so the choice is
                // handed to MainActivity together with this fragment instead of being committed
                // here.
                if (newUsage == ANIMATION_USAGE_SMS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    MainActivity.instance.checkSmsPermissionsAndRun(UsageSelectionDialog.this, newUsage);
                } else if (newUsage == ANIMATION_USAGE_MISSED_CALL  && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    MainActivity.instance.checkPhoneStatePermissionsAndRun(UsageSelectionDialog.this, newUsage);
                } else {
                    commitUsageChange(newUsage);
                }
            }
        };

        usageSelection.findViewById(R.id.animation_usage_always_on_screen_selection).setOnClickListener(clickListener);
        usageSelection.findViewById(R.id.notification_for_missed_calls_selection).setOnClickListener(clickListener);
        usageSelection.findViewById(R.id.notification_for_sms_selection).setOnClickListener(clickListener);

        // Slot 0 is the only slot filled, which matches maxNumOfNativeAds of 1.
        nativeAdMainContainer = new View[maxNumOfNativeAds];
        nativeAdMainContainer[0] = usageSelection.findViewById(R.id.nativeAd1);

        // Ads that arrived through submitNativeAd before this dialog existed are laid out here,
        // because submitNativeAd only lays them out once usageSelectionDialog is set.
        for( int i=0; i<nativeAdMainContainer.length; i++ ){
            if( nativeAds.size()>0 // if native ad doesn't exist we should hide view
                    && i<nativeAds.size()
                    && nativeAds.get(i)!=null ){
                updateNativeAdLayout(i);
            } else{
                nativeAdMainContainer[i].setVisibility(View.GONE);
            }
        }

        // Needs prefs, animationUsageKey and the radio buttons assigned above.
        updateUsageSelectionDialog();

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(usageSelection);

        usageSelectionDialog = alert.create();

        usageSelectionDialog.setTitle(R.string.menu_select_usage);
        usageSelectionDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the saved usage rather than the checked button; any non-default value
                // flags the notice that onDismiss shows after this dismiss.
                if( prefs.getInt(animationUsageKey, 0)!=ANIMATION_USAGE_ALWAYS_ON_SCREEN ) showInvisibilityAlert = true;
                usageSelectionDialog.dismiss();
            }
        });

        // Clearing the dim flag keeps the screen behind the dialog at full brightness.
        if( usageSelectionDialog.getWindow()!=null ) usageSelectionDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        usageSelectionDialog.show();

        // The dialog is already shown, so its current window attributes are copied and then
        // changed.
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(usageSelectionDialog.getWindow().getAttributes());

        wmlp.gravity = Gravity.TOP;
        int[] tmpLocation= new int[2];
        PagerTabStrip tabStrip = ((PagerTabStrip) getActivity().findViewById(R.id.pager_title_strip));
        int tabStripHeight = tabStrip.getHeight();
        tabStrip.getLocationOnScreen(tmpLocation);
        // Top edge sits below the strip's top by half its height divided by MainActivity.scale.
        // With the strip at y 200, height 60 and scale 2, y = 200 + 60/2/2 = 215, and a
        // screenHeight of 1920 gives a height of 1705.
        wmlp.y = tmpLocation[1] + (int) (tabStripHeight/2 / MainActivity.scale);
        wmlp.height = MainActivity.screenHeight - wmlp.y;

        usageSelectionDialog.getWindow().setAttributes(wmlp);


        return usageSelectionDialog;
    }

    /**
     * Clears all three buttons, then checks the one matching the saved usage, defaulting to
     * always-on-screen when the key is absent. A stored value outside the three cases leaves every
     * button unchecked. Each case gives both labels the same enabled color.
     */
    private void updateUsageSelectionDialog() {
        usageAlwaysOnScreen_selectionRb.setChecked(false);
        usageForMissedCall_selectionRb.setChecked(false);
        usageForSMS_selectionRb.setChecked(false);

        int menuSubitemEnabledColor = getResources().getColor(R.color.menu_subitem_enabled_color);

        switch (prefs.getInt( animationUsageKey, 0 )){
            case ANIMATION_USAGE_ALWAYS_ON_SCREEN:
                usageAlwaysOnScreen_selectionRb.setChecked(true);
                usageForMissedCall_selectionText.setTextColor(menuSubitemEnabledColor);
                usageForSMS_selectionText.setTextColor(menuSubitemEnabledColor);
                break;
            case ANIMATION_USAGE_MISSED_CALL:
                usageForMissedCall_selectionRb.setChecked(true);
                usageForMissedCall_selectionText.setTextColor(menuSubitemEnabledColor);
                usageForSMS_selectionText.setTextColor(menuSubitemEnabledColor);
                break;
            case ANIMATION_USAGE_SMS:
                usageForSMS_selectionRb.setChecked(true);
                usageForMissedCall_selectionText.setTextColor(menuSubitemEnabledColor);
                usageForSMS_selectionText.setTextColor(menuSubitemEnabledColor);
                break;
        }
    }

    /**
     * Does nothing when the usage is unchanged, so repeated taps on the current row neither
     * broadcast nor restart animations. apply() updates the in-memory preferences at once, so the
     * refresh right after it already sees the new value.
     */
    public void commitUsageChange(int newUsage){
        int previousAnimationUsage = prefs.getInt( animationUsageKey, 0 );
        if( previousAnimationUsage != newUsage){
            prefs.edit().putInt( animationUsageKey, newUsage ).apply();
            updateUsageSelectionDialog();
            Intent intent = new Intent(ACTION_UPDATE_SELECTED_USAGE);
            // Local broadcast only, so it reaches receivers registered with LocalBroadcastManager
            // in this app process.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent); // update selected usage text
            MainActivity.instance.restartAnimations();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Shows exactly one of the invisible-widget notice or the interstitial; the flag is reset
        // first so a later dismiss of this fragment falls back to the interstitial.
        if( showInvisibilityAlert ){
            showInvisibilityAlert = false;
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.alert_title_notice))
                    .setMessage(getString(R.string.alert_message_invisible_widget))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        // The button only closes the notice.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        } else{
            CMSMain.showInterstitialForActionID(getActivity(), getString(R.string.innerInterstitialId));
        }
    }

    @Override
    public boolean needsNativeAd() {
        // True until one ad has been received.
        return nativeAds.size() < maxNumOfNativeAds;
    }

    @Override
    public void submitNativeAd(CMSAd nativeAd) {
        // Ads past the container count are still stored but never laid out.
        nativeAds.add(nativeAd);

        // Before onCreateDialog runs, the ad is only stored, and onCreateDialog lays it out later.
        if( usageSelectionDialog != null ){
            int nativeAdContainerIndex = nativeAds.size()-1;
            if( nativeAdContainerIndex < nativeAdMainContainer.length ){
                updateNativeAdLayout(nativeAdContainerIndex);
            }
        }
    }

    @Override
    public void noMoreAds() {}

    /**
     * Fills the container at index with the ad at the same index. It sets the icon through
     * ImageLoader, logging any failure, then the title and call-to-action text. It registers the
     * container for ad interaction and inserts any required view first in its holder. Finally it
     * makes the container visible.
     */
    public void updateNativeAdLayout(int index){
        CMSAd nativeAd = nativeAds.get(index);
        RelativeLayout container = (RelativeLayout) nativeAdMainContainer[index];

        ImageView iconI = (ImageView) container.findViewById(R.id.nativeAdI);
        try {
            ImageLoader.getInstance().displayImage(nativeAd.iconLink(), iconI);
        } catch (Exception e){
            Log.i(LOG_TAG, "Greska pri ucitavanju nativa ad slicice!");
        }

        AutoResizeTextView adTitle = (AutoResizeTextView) container.findViewById(R.id.nativeTitleT);
        adTitle.setText(nativeAd.getName());

        AutoResizeTextView buttonAd = (AutoResizeTextView) container.findViewById(R.id.nativeGetT);
        buttonAd.setText(nativeAd.getCallToAction());

        nativeAd.registerViewForInteraction(getActivity(), container);

        View mustView = nativeAd.mustIncludeView(getActivity());
        LinearLayout mustViewHolder = (LinearLayout) container.findViewById(R.id.llMustViewAdTextHolder);
        if( mustView != null ) mustViewHolder.addView(mustView, 0);

        container.setVisibility(View.VISIBLE);
    }
}
