/*
 * Shows the settings page for one of four animation slots (tab 0 to 3) of one widget, storing its
 * options in the "app_prefs" shared preferences under keys built from the slot number plus a
 * "_<widgetId>" suffix. onCreateView resolves those keys and the allowed clip lists, draws the
 * menu from stored values, creates the clip and usage dialog fragments, registers a local
 * broadcast receiver that refreshes both previews, and fills up to three native ad slots. Clicks
 * go through onClick either to toggles, which persist a flag and ask MainActivity.instance to
 * restart animations, or to dialogs for sound clip, volume and ringtone choices. A single
 * MediaPlayer field is shared by every sound preview path and is released in onDestroyView, where
 * the receiver is also unregistered. Ads may arrive before or after the view exists, so they are
 * kept in nativeAds and drawn either in onCreateView or directly in submitNativeAd.
 */
package com.cydaren.livewidget;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerTabStrip;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydaren.livewidget.customComponents.AutoResizeTextView;
import com.cydaren.livewidget.customComponents.FillableWithNativeAds;
import com.cydaren.livewidget.fragments.ClipSelectionDialog;
import com.cydaren.livewidget.fragments.UsageSelectionDialog;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class AnimationOneFragment extends Fragment implements View.OnClickListener, FillableWithNativeAds {

	public static final String LOG_TAG = "AnimationOneFragment";
	/**
	 * Argument keys written by newInstance and read back in onCreateView; the slot number selects
	 * which of the four key sets and clip lists the page uses.
	 */
	public static final String ANIMATION_NUM_KEY = "AnimationNumKey";
	public static final String WIDGET_ID_KEY = "WidgetIdKey";

	SharedPreferences prefs;
	View rootView;
	/**
	 * Built in onCreateView as "_" plus the widget id, e.g. widget 42 gives "_42", and appended to
	 * every per-slot key so each widget keeps its own settings.
	 */
	String currWidgetIdSuffix;
	int currWidgetId;
	int thisTabNum;
	
	/**
	 * Static, so all instances share these colours; each onCreateView reloads them from resources
	 * before any menu method reads them.
	 */
	static int menuItemEnabledColor;
	static int menuItemDisabledColor;
	static int menuSubitemEnabledColor;
	static int menuSubitemDisabledColor;
	
	static int selectedValueEnabledColor;
	static int selectedValueDisabledColor;

	boolean isAnimationEnabled = true;
	boolean isAnimationLive = true;
	boolean isSoundEnabled = true;

	/**
	 * These defaults are replaced in onCreateView by the slot-specific, widget-suffixed keys;
	 * every prefs read and write in the class goes through these fields.
	 */
	String animationEnabledKey = "Animation_1_Enabled";
	String animationAnimatedKey = "Animation_1_Animated";
	String animationClipKey = "Animation_1_SelectedClip";
	String animationUsageKey = "Animation_1_SelectedUsage";
	String animationPositionKey = "Animation_1_Position";
	String animationSizeKey = "Animation_1_Size";
	String soundEnabledKey = "Animation_1_SoundEnabled";
	String soundVolumeKey = "Animation_1_SoundVolume";
	String soundClipKey = "Animation_1_SelectedSoundClip";

	/**
	 * Comma-separated lists from string resources chosen per slot; the animation list's first
	 * entry supplies the default clip and its length sizes the clip dialog's ad count.
	 */
	String allowedAnimationClips;
	String allowedSoundClips;

	ClipSelectionDialog clipSelectionDialog;
	AlertDialog soundClipSelectionDialog;
	UsageSelectionDialog usageSelectionDialog;
	AlertDialog volumeSelectionDialog;

	MediaPlayer mediaPlayer;
	/**
	 * Starts as the slot's default sound resource and is replaced by the chosen clip's resource in
	 * commitSoundClipChange; the volume and sound clip previews play whatever it holds.
	 */
	int soundResId;

	SeekBar volumeSeekBar;
	/**
	 * Last volume read from prefs or taken from the seek bar, in the range 0.0 to 1.0, used for
	 * the preview player.
	 */
	float volume;

	int selectedAnimationUsage;

	/**
	 * One row and one radio button per entry of MainActivity.sound_ClipsResIds, rebuilt every time
	 * the sound clip dialog opens.
	 */
	LinearLayout[] soundClipSelectionRows;
	RadioButton[] soundClipSelectionRbs;

	
	/**
	 * Packs the slot number and widget id into the argument bundle so the values are restored with
	 * the fragment and read in onCreateView.
	 */
	public static final AnimationOneFragment newInstance(int animationNum, int widgetId) {
		AnimationOneFragment fragment = new AnimationOneFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(ANIMATION_NUM_KEY, animationNum);
		bundle.putInt(WIDGET_ID_KEY, widgetId);
		fragment.setArguments(bundle);
		
		return fragment;
	}

	/**
	 * Ads handed in by submitNativeAd, in arrival order; index i is drawn into
	 * nativeAdMainContainer[i].
	 */
	public ArrayList<CMSAd> nativeAds = new ArrayList<CMSAd>();
	View[] nativeAdMainContainer;
	/**
	 * Matches the three ad containers looked up in onCreateView; needsNativeAd stops asking for
	 * ads once this many are held.
	 */
	int maxNumOfNativeAds = 3;

	/**
	 * Plays the chosen sound for a slot from its stored settings, reading the keys by slot number
	 * because it runs in onCreateView before the key fields are set. Sound enabled defaults to
	 * true and the clip index to 0. E.g. slot 1 with stored index 2 and five clips plays
	 * sound_ClipsResIds[2]; an index of -1 or 5 leaves the id at 0, so nothing plays. A slot
	 * outside 0..3 or a null clip array also plays nothing.
	 */
	private void maybePlaySound(int animationIndex, String widgetIdSuffix) {
		int mediaPlayerPlaySoundId = 0;
		if (animationIndex == 0 && prefs.getBoolean("Animation_1_SoundEnabled" + widgetIdSuffix, true)
				&& MainActivity.sound_ClipsResIds != null) {
			int soundClipIndex = prefs.getInt("Animation_1_SelectedSoundClip" + widgetIdSuffix, 0);

			if (soundClipIndex > -1 && soundClipIndex < MainActivity.sound_ClipsResIds.length) {
				mediaPlayerPlaySoundId = MainActivity.sound_ClipsResIds[soundClipIndex];
			}
		} else if (animationIndex == 1 && prefs.getBoolean("Animation_2_SoundEnabled" + widgetIdSuffix, true)
				&& MainActivity.sound_ClipsResIds != null) {
			int soundClipIndex = prefs.getInt("Animation_2_SelectedSoundClip" + widgetIdSuffix, 0);

			if (soundClipIndex > -1 && soundClipIndex < MainActivity.sound_ClipsResIds.length) {
				mediaPlayerPlaySoundId = MainActivity.sound_ClipsResIds[soundClipIndex];
			}
		} else if (animationIndex == 2 && prefs.getBoolean("Animation_3_SoundEnabled" + widgetIdSuffix, true)
				&& MainActivity.sound_ClipsResIds != null) {
			int soundClipIndex = prefs.getInt("Animation_3_SelectedSoundClip" + widgetIdSuffix, 0);

			if (soundClipIndex > -1 && soundClipIndex < MainActivity.sound_ClipsResIds.length) {
				mediaPlayerPlaySoundId = MainActivity.sound_ClipsResIds[soundClipIndex];
			}
		} else if (animationIndex == 3 && prefs.getBoolean("Animation_4_SoundEnabled" + widgetIdSuffix, true)
				&& MainActivity.sound_ClipsResIds != null) {
			int soundClipIndex = prefs.getInt("Animation_4_SelectedSoundClip" + widgetIdSuffix, 0);

			if (soundClipIndex > -1 && soundClipIndex < MainActivity.sound_ClipsResIds.length) {
				mediaPlayerPlaySoundId = MainActivity.sound_ClipsResIds[soundClipIndex];
			}
		}

		// A resource id of 0 marks "no sound chosen", so playback is skipped.
		if (mediaPlayerPlaySoundId > 0)
			playSound(mediaPlayerPlaySoundId);
	}

	/**
	 * Releases any earlier player first so only one clip sounds at a time, then plays the clip
	 * once without looping.
	 */
	private void playSound(int soundClipResId) {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		mediaPlayer = MediaPlayer.create(getActivity(), soundClipResId);
		mediaPlayer.setLooping(false);
		mediaPlayer.start();
	}

	/**
	 * The order matters: keys and clip lists must be set before updateSound and the preview
	 * updates read prefs, and rootView must be inflated before any findViewById call.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		currWidgetId = args.getInt(WIDGET_ID_KEY);
		currWidgetIdSuffix = "_" + String.valueOf(currWidgetId);

		thisTabNum = args.getInt(ANIMATION_NUM_KEY);
		prefs = getActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

		// The static index is cleared before playing so later view creations stay silent until
		// MainActivity sets it again.
		if (MainActivity.clickedAnimationIndex >= 0) {
			MainActivity.clickedAnimationIndex = -1;

			maybePlaySound(thisTabNum, currWidgetIdSuffix);
		}

		// Each case sets the nine keys for slot N+1 with the widget suffix, e.g. slot 1 and widget
		// 42 give "Animation_2_Enabled_42", plus the slot's default sound and allowed clip lists.
		switch (thisTabNum) {
		case 0:
			animationEnabledKey = "Animation_1_Enabled" + currWidgetIdSuffix;
			animationAnimatedKey = "Animation_1_Animated" + currWidgetIdSuffix;
			animationClipKey = "Animation_1_SelectedClip" + currWidgetIdSuffix;
			animationUsageKey = "Animation_1_SelectedUsage" + currWidgetIdSuffix;
			animationPositionKey = "Animation_1_Position" + currWidgetIdSuffix;
			animationSizeKey = "Animation_1_Size" + currWidgetIdSuffix;
			soundEnabledKey = "Animation_1_SoundEnabled" + currWidgetIdSuffix;
			soundVolumeKey = "Animation_1_SoundVolume" + currWidgetIdSuffix;
			soundClipKey = "Animation_1_SelectedSoundClip" + currWidgetIdSuffix;

			soundResId = R.raw.sound_1;
			allowedAnimationClips = getResources().getString(R.string.animationClipsMain);
			allowedSoundClips = getResources().getString(R.string.soundClipsMain);
			break;
		case 1:
			animationEnabledKey = "Animation_2_Enabled" + currWidgetIdSuffix;
			animationAnimatedKey = "Animation_2_Animated" + currWidgetIdSuffix;
			animationClipKey = "Animation_2_SelectedClip" + currWidgetIdSuffix;
			animationUsageKey = "Animation_2_SelectedUsage" + currWidgetIdSuffix;
			animationPositionKey = "Animation_2_Position" + currWidgetIdSuffix;
			animationSizeKey = "Animation_2_Size" + currWidgetIdSuffix;
			soundEnabledKey = "Animation_2_SoundEnabled" + currWidgetIdSuffix;
			soundVolumeKey = "Animation_2_SoundVolume" + currWidgetIdSuffix;
			soundClipKey = "Animation_2_SelectedSoundClip" + currWidgetIdSuffix;

			soundResId = R.raw.sound_2;
			allowedAnimationClips = getResources().getString(R.string.animationClipsSMS);
			allowedSoundClips = getResources().getString(R.string.soundClipsSMS);
			break;
		case 2:
			animationEnabledKey = "Animation_3_Enabled" + currWidgetIdSuffix;
			animationAnimatedKey = "Animation_3_Animated" + currWidgetIdSuffix;
			animationClipKey = "Animation_3_SelectedClip" + currWidgetIdSuffix;
			animationUsageKey = "Animation_3_SelectedUsage" + currWidgetIdSuffix;
			animationPositionKey = "Animation_3_Position" + currWidgetIdSuffix;
			animationSizeKey = "Animation_3_Size" + currWidgetIdSuffix;
			soundEnabledKey = "Animation_3_SoundEnabled" + currWidgetIdSuffix;
			soundVolumeKey = "Animation_3_SoundVolume" + currWidgetIdSuffix;
			soundClipKey = "Animation_3_SelectedSoundClip" + currWidgetIdSuffix;

			soundResId = R.raw.sound_3;
			allowedAnimationClips = getResources().getString(R.string.animationClipsMissedCalls);
			allowedSoundClips = getResources().getString(R.string.soundClipsMissedCalls);
			break;
		case 3:
			animationEnabledKey = "Animation_4_Enabled" + currWidgetIdSuffix;
			animationAnimatedKey = "Animation_4_Animated" + currWidgetIdSuffix;
			animationClipKey = "Animation_4_SelectedClip" + currWidgetIdSuffix;
			animationUsageKey = "Animation_4_SelectedUsage" + currWidgetIdSuffix;
			animationPositionKey = "Animation_4_Position" + currWidgetIdSuffix;
			animationSizeKey = "Animation_4_Size" + currWidgetIdSuffix;
			soundEnabledKey = "Animation_4_SoundEnabled" + currWidgetIdSuffix;
			soundVolumeKey = "Animation_4_SoundVolume" + currWidgetIdSuffix;
			soundClipKey = "Animation_4_SelectedSoundClip" + currWidgetIdSuffix;

			soundResId = R.raw.sound_3;
			allowedAnimationClips = getResources().getString(R.string.animationClipsAlarm);
			allowedSoundClips = getResources().getString(R.string.soundClipsAlarm);
			break;

		default:
			break;
		}

		// Wraps the list in commas so every entry is bounded by commas on both sides; e.g. "1,3"
		// becomes ",1,3,".
		if (!allowedSoundClips.startsWith(",")) {
			allowedSoundClips = "," + allowedSoundClips;
		}
		if (!allowedSoundClips.endsWith(",")) {
			allowedSoundClips = allowedSoundClips + ",";
		}

		menuItemEnabledColor = getResources().getColor(R.color.menu_item_enabled_color);
		menuSubitemEnabledColor = getResources().getColor(R.color.menu_subitem_enabled_color);

		menuItemDisabledColor = getResources().getColor(R.color.menu_item_disabled_color);
		menuSubitemDisabledColor = getResources().getColor(R.color.menu_subitem_disabled_color);

		selectedValueEnabledColor = getResources().getColor(R.color.selected_value_enabled_color);
		selectedValueDisabledColor = getResources().getColor(R.color.selected_value_disabled_color);

		rootView = inflater.inflate(R.layout.fragment_animation_1, container, false);

		rootView.findViewById(R.id.toggleAnimation1_Container).setOnClickListener(this);
		rootView.findViewById(R.id.selectAnimationUsageAnimation1_Layout).setOnClickListener(this);
		rootView.findViewById(R.id.toggleLiveAnimation1_Container).setOnClickListener(this);
		rootView.findViewById(R.id.toggleSoundAnimation1_Container).setOnClickListener(this);
		rootView.findViewById(R.id.selectClipAnimation1_Layout).setOnClickListener(this);
		rootView.findViewById(R.id.soundClipAnimation1_Container).setOnClickListener(this);
		rootView.findViewById(R.id.volumeAnimation1_Container).setOnClickListener(this);
		rootView.findViewById(R.id.setSoundAsRingtone_Container).setOnClickListener(this);
		rootView.findViewById(R.id.setSoundForSMS_Container).setOnClickListener(this);
		// With the "ONLY_ONE" version string the animation on/off row is hidden, so the animation
		// cannot be switched off from this page.
		if ("ONLY_ONE".equalsIgnoreCase(getResources().getString(R.string.version))) {
			rootView.findViewById(R.id.toggleAnimation1_Container).setVisibility(View.GONE);
		}

		/* Set the selected sound item values */
		updateSound();

		if (thisTabNum == 0) {
			selectedAnimationUsage = UsageSelectionDialog.ANIMATION_USAGE_ALWAYS_ON_SCREEN;
		} else if (thisTabNum == 1) {
			selectedAnimationUsage = UsageSelectionDialog.ANIMATION_USAGE_SMS;
		} else if (thisTabNum == 2) {
			selectedAnimationUsage = UsageSelectionDialog.ANIMATION_USAGE_MISSED_CALL;
		} else if (thisTabNum == 3) {
			selectedAnimationUsage = UsageSelectionDialog.ANIMATION_USAGE_ALARM;
		}

		// The stored usage, 0 when absent, is the value the alarm check below and the usage
		// preview go by.
		selectedAnimationUsage = prefs.getInt(animationUsageKey, 0);

		isAnimationEnabled = prefs.getBoolean(animationEnabledKey, true);
		CheckBox toggleAnimationCb = (CheckBox) rootView.findViewById(R.id.toggleAnimation1_cb);
		toggleAnimationCb.setChecked(isAnimationEnabled);

		isAnimationLive = prefs.getBoolean(animationAnimatedKey, true);
		CheckBox toggleAnimationLiveCb = (CheckBox) rootView.findViewById(R.id.toggleLiveAnimation1_cb);
		toggleAnimationLiveCb.setChecked(isAnimationLive);

		// Alarm usage shows the alarm row and hides the live toggle; every other usage does the
		// opposite.
		if (selectedAnimationUsage == UsageSelectionDialog.ANIMATION_USAGE_ALARM) {
			rootView.findViewById(R.id.setAlarm_Container).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.toggleLiveAnimation1_Container).setVisibility(View.GONE);
		} else {
			rootView.findViewById(R.id.setAlarm_Container).setVisibility(View.GONE);
			rootView.findViewById(R.id.toggleLiveAnimation1_Container).setVisibility(View.VISIBLE);
		}

		/* Set the menu items enabled value */
		updateToggleAnimationContainer();

		// The dialog gets one ad for every two allowed clips, rounded down; e.g. "a,c,f,h,k" has
		// five letters, giving 2 ads.
		String[] allowedAnimationClipsLetters = allowedAnimationClips.split(",");
		int numOfAllowedAnimationClips = allowedAnimationClipsLetters.length;
		int maxNumOfNativeAdsForClipDialog = numOfAllowedAnimationClips/2;
		clipSelectionDialog = ClipSelectionDialog.getInstance(thisTabNum, currWidgetId, maxNumOfNativeAdsForClipDialog);
		updateSelectedClipSelectionPreview();

		usageSelectionDialog = UsageSelectionDialog.getInstance(thisTabNum, currWidgetId);
		updateSelectedUsagePreview();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_UPDATE_SELECTED_USAGE");
		intentFilter.addAction("ACTION_UPDATE_SELECTED_CLIP");
		// Unregistered in onDestroyView, so the previews only refresh while this view exists.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateSelectedUsagePreviewReceiver, intentFilter);

		// Ads that arrived before the view existed are drawn now; a container with no ad at its
		// index is hidden.
		nativeAdMainContainer = new View[maxNumOfNativeAds];
		nativeAdMainContainer[0] = rootView.findViewById(R.id.nativeAd1);
		nativeAdMainContainer[1] = rootView.findViewById(R.id.nativeAd2);
		nativeAdMainContainer[2] = rootView.findViewById(R.id.nativeAd3);

		for(int i=0; i<nativeAdMainContainer.length; i++){
			if(nativeAds.size() > 0 && i < nativeAds.size() && nativeAds.get(i) != null){
				updateNativeAdLayout(i);
			}else{
				nativeAdMainContainer[i].setVisibility(View.GONE);
			}
		}

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Unregistering and releasing the player before the superclass call stops broadcasts and
		// audio from reaching a destroyed view.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateSelectedUsagePreviewReceiver);
		releaseMediaPlayer();
		super.onDestroyView();
	}
	
	@Override
	public boolean needsNativeAd() {
		// True while fewer than three ads are held.
		return nativeAds.size() < maxNumOfNativeAds;
	}

	@Override
	public void submitNativeAd(CMSAd nativeAd) {
		nativeAds.add(nativeAd);
		if (rootView != null) {
			int nativeAdContainerIndex = nativeAds.size() - 1;
			if(nativeAdContainerIndex < nativeAdMainContainer.length){
				updateNativeAdLayout(nativeAdContainerIndex);
			}
		}
	}
	
	@Override
	public void noMoreAds() {
	}

	/**
	 * Fills container index with the ad at the same index: icon, title and call-to-action text,
	 * interaction registration on the whole container, and the ad's required view, if any, placed
	 * first in its holder. A failure loading the icon is logged and the rest of the ad is still
	 * shown.
	 */
	public void updateNativeAdLayout(int index) {
		CMSAd nativeAd = nativeAds.get(index);

		final RelativeLayout container = (RelativeLayout) nativeAdMainContainer[index];

		ImageView iconI = (ImageView) container.findViewById(R.id.nativeAdI);
		try{
			ImageLoader.getInstance().displayImage(nativeAd.iconLink(), iconI);
		}catch(Exception e){
			Log.i(LOG_TAG, "Greska pri ucitavanju nativa ad slicice!");
		}

		AutoResizeTextView adTitle = (AutoResizeTextView) container.findViewById(R.id.nativeTitleT);
		adTitle.setText(nativeAd.getName());

		AutoResizeTextView buttonAd = (AutoResizeTextView) container.findViewById(R.id.nativeGetT);
		buttonAd.setText(nativeAd.getCallToAction());

		nativeAd.registerViewForInteraction(getActivity(), container);

		View mustView = nativeAd.mustIncludeView(getActivity());
		LinearLayout mustViewHolder = (LinearLayout) container.findViewById(R.id.llMustViewAdTextHolder);
		if(mustView != null)
			mustViewHolder.addView(mustView, 0);

		container.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Labels the set-sound row to match the stored usage: hidden for always-on-screen, ringtone,
	 * SMS or alarm wording otherwise; any other value leaves the row as it is.
	 */
	private void updateSetAsRingtone() {
		int animationUsagePrefs = prefs.getInt(animationUsageKey, 0);
		switch (animationUsagePrefs) {
		case UsageSelectionDialog.ANIMATION_USAGE_ALWAYS_ON_SCREEN:
			rootView.findViewById(R.id.setSoundAsRingtone).setVisibility(View.GONE);
			break;
		case UsageSelectionDialog.ANIMATION_USAGE_MISSED_CALL:
			((TextView) rootView.findViewById(R.id.setSoundAsRingtone)).setText(getResources().getString(R.string.set_as_ringtone));
			break;
		case UsageSelectionDialog.ANIMATION_USAGE_SMS:
			((TextView) rootView.findViewById(R.id.setSoundAsRingtone)).setText(getResources().getString(R.string.set_as_sms_sound));
			break;
		case UsageSelectionDialog.ANIMATION_USAGE_ALARM:
			((TextView) rootView.findViewById(R.id.setSoundAsRingtone)).setText(getResources().getString(R.string.set_as_alarm_sound));
			break;

		default:
			break;
		}
	}

	/**
	 * Type 0 asks about setting the ringtone, any other value about the SMS sound. The clip index
	 * is read from prefs when the user confirms, not when the dialog opens, and "no" just closes
	 * the dialog.
	 */
	private void setAsRingtone(int ringtoneType) {
		String message = "";
		DialogInterface.OnClickListener confirmListener = null;
		if (ringtoneType == 0) {
			message = getString(R.string.alert_message_confirm_set_ringtone);
			confirmListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.instance.tryToSetRingtone(prefs.getInt(soundClipKey, 0), 0);
				}
			};
		} else {
			message = getString(R.string.alert_message_confirm_set_sms_sound);
			confirmListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.instance.tryToSetRingtone(prefs.getInt(soundClipKey, 0), 1);
				}
			};
		}

		new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.alert_title_notice)).setMessage(message)
				.setPositiveButton(android.R.string.yes, confirmListener).setNegativeButton(android.R.string.no, null).setCancelable(true).show();
	}

	/**
	 * Shows the stored clip as a one-based label, e.g. index 0 shows "Sound 1" in the resource's
	 * wording, then syncs the sound checkbox and sub-menu with the stored enabled flag.
	 */
	private void updateSound() {
		int selectedSoundClipIndex = prefs.getInt(soundClipKey, 0);
		String selectedSoundText = getResources().getString(R.string.sound) + " " + (selectedSoundClipIndex + 1);
		((TextView) rootView.findViewById(R.id.soundClipAnimation1Preview)).setText(selectedSoundText);

		isSoundEnabled = prefs.getBoolean(soundEnabledKey, true);
		((CheckBox) rootView.findViewById(R.id.toggleSoundAnimation1_cb)).setChecked(isSoundEnabled);

		if (isSoundEnabled) {
			enableSoundMenu();
		} else {
			disableSoundMenu();
		}
	}

	/**
	 * Shows and makes clickable the four rows under the sound toggle and colours their labels as
	 * enabled; disableSoundMenu is the exact reverse.
	 */
	private void enableSoundMenu() {
		rootView.findViewById(R.id.setSoundAsRingtone_Container).setClickable(true);
		rootView.findViewById(R.id.setSoundAsRingtone_Container).setVisibility(View.VISIBLE);

		rootView.findViewById(R.id.setSoundForSMS_Container).setClickable(true);
		rootView.findViewById(R.id.setSoundForSMS_Container).setVisibility(View.VISIBLE);

		rootView.findViewById(R.id.soundClipAnimation1_Container).setClickable(true);
		rootView.findViewById(R.id.soundClipAnimation1_Container).setVisibility(View.VISIBLE);

		rootView.findViewById(R.id.volumeAnimation1_Container).setClickable(true);
		rootView.findViewById(R.id.volumeAnimation1_Container).setVisibility(View.VISIBLE);

		((TextView) rootView.findViewById(R.id.soundClipAnimation1)).setTextColor(menuSubitemEnabledColor);
		((TextView) rootView.findViewById(R.id.volumeAnimation1)).setTextColor(menuSubitemEnabledColor);
		((TextView) rootView.findViewById(R.id.setSoundAsRingtone)).setTextColor(menuSubitemEnabledColor);
		((TextView) rootView.findViewById(R.id.setSoundForSMS)).setTextColor(menuSubitemEnabledColor);
	}

	private void disableSoundMenu() {
		rootView.findViewById(R.id.setSoundAsRingtone_Container).setClickable(false);
		rootView.findViewById(R.id.setSoundAsRingtone_Container).setVisibility(View.GONE);

		rootView.findViewById(R.id.setSoundForSMS_Container).setClickable(false);
		rootView.findViewById(R.id.setSoundForSMS_Container).setVisibility(View.GONE);

		rootView.findViewById(R.id.volumeAnimation1_Container).setClickable(false);
		rootView.findViewById(R.id.soundClipAnimation1_Container).setClickable(false);

		rootView.findViewById(R.id.soundClipAnimation1_Container).setVisibility(View.GONE);
		rootView.findViewById(R.id.volumeAnimation1_Container).setVisibility(View.GONE);

		((TextView) rootView.findViewById(R.id.soundClipAnimation1)).setTextColor(menuSubitemDisabledColor);
		((TextView) rootView.findViewById(R.id.volumeAnimation1)).setTextColor(menuSubitemDisabledColor);
		((TextView) rootView.findViewById(R.id.setSoundAsRingtone)).setTextColor(menuSubitemDisabledColor);
		((TextView) rootView.findViewById(R.id.setSoundForSMS)).setTextColor(menuSubitemDisabledColor);
	}

	@Override
	public void onClick(View v) {

		// The live and sound toggles show an interstitial before flipping. The two set-sound rows
		// map to setAsRingtone type 0 and type 1.
		switch (v.getId()) {
		case R.id.toggleAnimation1_Container:
			toggleAnimation();
			break;
		case R.id.setAlarm_Container:
			activateSetAlarmDialog();
			break;
		case R.id.selectClipAnimation1_Layout:
			activateClipSelectionDialog();
			break;
		case R.id.selectAnimationUsageAnimation1_Layout:
			activateUsageSelectionDialog();
			break;
		case R.id.toggleLiveAnimation1_Container:
			CMSMain.showInterstitialForActionID(getActivity(), getString(R.string.innerInterstitialId));
			toggleLive();
			break;
		case R.id.toggleSoundAnimation1_Container:
			CMSMain.showInterstitialForActionID(getActivity(), getString(R.string.innerInterstitialId));
			toggleSound();
			break;
		case R.id.soundClipAnimation1_Container:
			activateSoundClipSelectionDialog();
			break;
		case R.id.volumeAnimation1_Container:
			activateVolumeDialog();
			break;
		case R.id.setSoundAsRingtone_Container:
			setAsRingtone(0);
			break;
		case R.id.setSoundForSMS_Container:
			setAsRingtone(1);
			break;

		default:
			break;
		}
	}

	/**
	 * Left empty, so a click on the alarm row does nothing.
	 */
	private void activateSetAlarmDialog() {
	}

	/**
	 * The seek bar starts at stored volume times its maximum, e.g. 0.5 with a max of 100 gives 50,
	 * and the preview sound starts as soon as the dialog opens.
	 */
	private void activateVolumeDialog() {
		LinearLayout volumeSelection = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.layout_volume_dialog, null);

		volume = prefs.getFloat(soundVolumeKey, 1.0f);
		volumeSeekBar = (SeekBar) volumeSelection.findViewById(R.id.volumeSeekBar);
		volumeSeekBar.setProgress((int) (volume * volumeSeekBar.getMax()));

		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every drag step restarts the preview at the new volume, but only if a player
				// already exists. The stopped player is released before it is replaced.
				volume = (float) progress / seekBar.getMax();
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying())
						mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = MediaPlayer.create(getActivity(), soundResId);
					mediaPlayer.setVolume(volume, volume);
					mediaPlayer.start();
				}
			}
		});

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setView(volumeSelection);
		volumeSelectionDialog = alert.create();
		volumeSelectionDialog.setTitle(R.string.volume_selection);
		// Only the OK button saves the volume, as progress divided by max, e.g. 75 of 100 stores
		// 0.75; closing the dialog any other way keeps the old stored value.
		volumeSelectionDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				float volume = (float) volumeSeekBar.getProgress() / volumeSeekBar.getMax();
				prefs.edit().putFloat(soundVolumeKey, volume).apply();

				volumeSelectionDialog.dismiss();
			}
		});
		if (volumeSelectionDialog.getWindow() != null)
			volumeSelectionDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		volumeSelectionDialog.show();

		// The dialog is pinned to the top of the screen, starting below the tab strip's top edge
		// and reaching to the bottom. E.g. strip top 200, height 96 and scale 2 give y = 200 + 48
		// / 2 = 224; with screenHeight 1920 the height is 1696.
		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();

		wmlp.copyFrom(volumeSelectionDialog.getWindow().getAttributes());
		wmlp.gravity = Gravity.TOP;

		final int[] tmpLocation = new int[2];
		final PagerTabStrip tabStrip = (PagerTabStrip) getActivity().findViewById(R.id.pager_title_strip);
		int tabStripHeight = tabStrip.getHeight();
		tabStrip.getLocationOnScreen(tmpLocation);

		wmlp.y = tmpLocation[1] + (int) (((tabStripHeight / 2) / MainActivity.scale));
		wmlp.height = MainActivity.screenHeight - wmlp.y;

		volumeSelectionDialog.getWindow().setAttributes(wmlp);

		// A fresh player uses the slot sound at the stored volume; an existing player gets the new
		// volume and is started again.
		if (mediaPlayer == null) {
			mediaPlayer = MediaPlayer.create(getActivity(), soundResId);
			mediaPlayer.setVolume(volume, volume);
			mediaPlayer.setLooping(false);
			mediaPlayer.start();
		} else {
			mediaPlayer.setVolume(volume, volume);
			mediaPlayer.start();
		}
	}

	/**
	 * The checkbox is the source of truth: it is flipped, its state saved, the sound sub-menu
	 * shown or hidden to match, and the animations restarted to pick up the change.
	 */
	private void toggleSound() {
		CheckBox cb = (CheckBox) rootView.findViewById(R.id.toggleSoundAnimation1_cb);
		cb.setChecked(!cb.isChecked());

		isSoundEnabled = cb.isChecked();
		prefs.edit().putBoolean(soundEnabledKey, isSoundEnabled).apply();
		if (isSoundEnabled) {
			enableSoundMenu();
		} else {
			disableSoundMenu();
		}

		MainActivity.instance.restartAnimations();
	}

	private void toggleAnimation() {
		CheckBox cb = (CheckBox) rootView.findViewById(R.id.toggleAnimation1_cb);
		cb.setChecked(!cb.isChecked());

		isAnimationEnabled = cb.isChecked();

		prefs.edit().putBoolean(animationEnabledKey, isAnimationEnabled).apply();
		
		// The helper fragment is not attached here, so its prefs and a fresh 20-slot occupation
		// array are assigned by hand before it places newly enabled animations.
		if (isAnimationEnabled) {
			SizeAndPositionFragment spf = SizeAndPositionFragment.newInstance(currWidgetId);
			spf.fieldsOccupation = new int[20];
			spf.prefs = getActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
			spf.setNewPositionsForNewEnabledAnimations(currWidgetIdSuffix);
		} else {
			// Turning off slot 0 warns the user about the widget's visibility.
			if (thisTabNum == 0) {
				showInvisibleWidgetAlert();
			}
		}

		// Called after the prefs write because the method reads the flag from prefs, not from the
		// field.
		updateToggleAnimationContainer();
		
		// RESTART ANIMATIONS NEEDED !!!!!!!
		MainActivity.instance.restartAnimations();
	}

	/**
	 * Applies the stored enabled flag to the whole menu: clickability of every row, visibility of
	 * the clip preview and both checkboxes, and enabled or disabled colours for the labels. It
	 * does not change which sound rows are visible; updateSound and the sound toggle handle that.
	 */
	public void updateToggleAnimationContainer() {
		if (prefs.getBoolean(animationEnabledKey, true)) {
			// enable menu elements
			rootView.findViewById(R.id.selectAnimationUsageAnimation1_Layout).setClickable(true);
			
			rootView.findViewById(R.id.setAlarm_Container).setClickable(true);
			
			rootView.findViewById(R.id.toggleLiveAnimation1_Container).setClickable(true);
			rootView.findViewById(R.id.toggleSoundAnimation1_Container).setClickable(true);
			rootView.findViewById(R.id.selectClipAnimation1_Layout).setClickable(true);
			rootView.findViewById(R.id.setSoundAsRingtone_Container).setClickable(true);
			rootView.findViewById(R.id.setSoundForSMS_Container).setClickable(true);
			rootView.findViewById(R.id.soundClipAnimation1_Container).setClickable(true);
			rootView.findViewById(R.id.volumeAnimation1_Container).setClickable(true);

			rootView.findViewById(R.id.selectClipAnimation1_Preview).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.toggleLiveAnimation1_cb).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.toggleSoundAnimation1_cb).setVisibility(View.VISIBLE);

			((TextView) rootView.findViewById(R.id.toggleLiveAnimation1)).setTextColor(menuItemEnabledColor);
			((TextView) rootView.findViewById(R.id.setAlarm)).setTextColor(menuItemEnabledColor);
			((TextView) rootView.findViewById(R.id.toggleSoundAnimation1)).setTextColor(menuItemEnabledColor);
			((TextView) rootView.findViewById(R.id.setSoundAsRingtone)).setTextColor(menuSubitemEnabledColor);
			((TextView) rootView.findViewById(R.id.setSoundForSMS)).setTextColor(menuSubitemEnabledColor);
			((TextView) rootView.findViewById(R.id.soundClipAnimation1)).setTextColor(menuSubitemEnabledColor);
			((TextView) rootView.findViewById(R.id.soundClipAnimation1Preview)).setTextColor(menuSubitemEnabledColor);
			((TextView) rootView.findViewById(R.id.volumeAnimation1)).setTextColor(menuSubitemEnabledColor);

			((TextView) rootView.findViewById(R.id.selectAnimationForAnimation1)).setTextColor(menuItemEnabledColor);
			((TextView) rootView.findViewById(R.id.selectAnimationUsageAnimation1)).setTextColor(menuItemEnabledColor);
			((TextView) rootView.findViewById(R.id.selectAnimationUsageAnimation1Preview)).setTextColor(selectedValueEnabledColor);
		} else {
			// disable menu elements
			rootView.findViewById(R.id.selectAnimationUsageAnimation1_Layout).setClickable(false);
			
			rootView.findViewById(R.id.setAlarm_Container).setClickable(false);
			
			rootView.findViewById(R.id.toggleLiveAnimation1_Container).setClickable(false);
			rootView.findViewById(R.id.toggleSoundAnimation1_Container).setClickable(false);
			rootView.findViewById(R.id.selectClipAnimation1_Layout).setClickable(false);
			rootView.findViewById(R.id.soundClipAnimation1_Container).setClickable(false);
			rootView.findViewById(R.id.volumeAnimation1_Container).setClickable(false);
			rootView.findViewById(R.id.setSoundAsRingtone_Container).setClickable(false);
			rootView.findViewById(R.id.setSoundForSMS_Container).setClickable(false);

			rootView.findViewById(R.id.selectClipAnimation1_Preview).setVisibility(View.GONE);
			rootView.findViewById(R.id.toggleLiveAnimation1_cb).setVisibility(View.GONE);
			rootView.findViewById(R.id.toggleSoundAnimation1_cb).setVisibility(View.GONE);

			((TextView) rootView.findViewById(R.id.toggleLiveAnimation1)).setTextColor(menuItemDisabledColor);
			((TextView) rootView.findViewById(R.id.setAlarm)).setTextColor(menuItemDisabledColor);
			((TextView) rootView.findViewById(R.id.toggleSoundAnimation1)).setTextColor(menuItemDisabledColor);
			((TextView) rootView.findViewById(R.id.setSoundAsRingtone)).setTextColor(menuSubitemDisabledColor);
			((TextView) rootView.findViewById(R.id.setSoundForSMS)).setTextColor(menuSubitemDisabledColor);
			((TextView) rootView.findViewById(R.id.soundClipAnimation1)).setTextColor(menuSubitemDisabledColor);
			((TextView) rootView.findViewById(R.id.soundClipAnimation1Preview)).setTextColor(menuSubitemDisabledColor);
			((TextView) rootView.findViewById(R.id.volumeAnimation1)).setTextColor(menuSubitemDisabledColor);

			((TextView) rootView.findViewById(R.id.selectAnimationForAnimation1)).setTextColor(menuItemDisabledColor);
			((TextView) rootView.findViewById(R.id.selectAnimationUsageAnimation1)).setTextColor(menuItemDisabledColor);
			((TextView) rootView.findViewById(R.id.selectAnimationUsageAnimation1Preview)).setTextColor(selectedValueDisabledColor);
		}
	}

	/**
	 * Flips and saves the live flag, then restarts the animations so the change takes effect.
	 */
	private void toggleLive() {
		CheckBox cb = (CheckBox) rootView.findViewById(R.id.toggleLiveAnimation1_cb);
		cb.setChecked(!cb.isChecked());

		isAnimationLive = cb.isChecked();
		prefs.edit().putBoolean(animationAnimatedKey, isAnimationLive).apply();
		
		MainActivity.instance.restartAnimations();
	}

	/**
	 * Builds a scrolling list with one row per available sound, each tagged with its index as
	 * text, then checks the stored clip. A row click saves the choice first and then plays it, so
	 * the preview uses the newly set soundResId.
	 */
	public void activateSoundClipSelectionDialog() {
		int numOfSoundClips = MainActivity.sound_ClipsResIds.length;

		ScrollView sv = new ScrollView(getActivity());
		ViewGroup.LayoutParams svParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		sv.setLayoutParams(svParams);

		LinearLayout soundClipSelection = new LinearLayout(getActivity());
		soundClipSelection.setOrientation(LinearLayout.VERTICAL);
		soundClipSelection.setWeightSum(numOfSoundClips);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		soundClipSelection.setLayoutParams(params);

		LayoutInflater inflater = getActivity().getLayoutInflater();

		soundClipSelectionRows = new LinearLayout[numOfSoundClips];
		soundClipSelectionRbs = new RadioButton[numOfSoundClips];
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				commitSoundClipChange(v);
				trySound(v);
			}
		};

		for (int i = 0; i < numOfSoundClips; i++) {
			soundClipSelectionRows[i] = (LinearLayout) inflater.inflate(R.layout.layout_sound_clip_selection_dialog_row, null);
			soundClipSelectionRbs[i] = (RadioButton) soundClipSelectionRows[i].findViewById(R.id.sound_clip_selection_rb);

			soundClipSelectionRows[i].findViewById(R.id.sound_clip_selection_container).setOnClickListener(clickListener);
			soundClipSelectionRows[i].findViewById(R.id.sound_clip_selection_container).setTag("" + i);

			((TextView) soundClipSelectionRows[i].findViewById(R.id.sound_clip_selection_text)).setText(getActivity().getResources().getString(R.string.sound)
					+ " " + (i + 1));
			soundClipSelection.addView(soundClipSelectionRows[i]);
		}

		sv.addView(soundClipSelection);

		// Must run after the loop, because it indexes the radio button array filled there.
		updateSoundClipSelectionDialog();

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setView(sv);
		soundClipSelectionDialog = alert.create();
		soundClipSelectionDialog.setTitle(R.string.sound_clip_selection);
		soundClipSelectionDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// OK stops any preview still playing before closing the dialog.
				releaseMediaPlayer();

				soundClipSelectionDialog.dismiss();
			}
		});

		soundClipSelectionDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		soundClipSelectionDialog.show();

		// Positioned the same way as the volume dialog: top gravity, below half the tab strip
		// height scaled down, down to the bottom of the screen.
		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();

		wmlp.copyFrom(soundClipSelectionDialog.getWindow().getAttributes());
		wmlp.gravity = Gravity.TOP;

		final int[] tmpLocation = new int[2];
		final PagerTabStrip tabStrip = (PagerTabStrip) getActivity().findViewById(R.id.pager_title_strip);
		int tabStripHeight = tabStrip.getHeight();
		tabStrip.getLocationOnScreen(tmpLocation);

		wmlp.y = tmpLocation[1] + (int) (((tabStripHeight / 2) / MainActivity.scale));
		wmlp.height = MainActivity.screenHeight - wmlp.y;

		soundClipSelectionDialog.getWindow().setAttributes(wmlp);
	}

	/**
	 * The view argument is not used; the previous preview is always released before the current
	 * soundResId plays.
	 */
	public void trySound(View view) {
		releaseMediaPlayer();
		startMediaPlayer();
	}

	/**
	 * Reads the saved volume each time, so clip previews ignore an unsaved slider position in the
	 * volume dialog.
	 */
	void startMediaPlayer() {
		volume = prefs.getFloat(soundVolumeKey, 1.0f);
		mediaPlayer = MediaPlayer.create(getActivity(), soundResId);
		mediaPlayer.setVolume(volume, volume);
		mediaPlayer.setLooping(false);
		mediaPlayer.start();
	}

	/**
	 * Setting the field to null lets the other sound paths know a new player must be created.
	 */
	void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Clears all buttons, then checks the stored index, 0 by default; that index must be within
	 * the radio button array.
	 */
	private void updateSoundClipSelectionDialog() {
		for (RadioButton rb : soundClipSelectionRbs) {
			rb.setChecked(false);
		}
		soundClipSelectionRbs[prefs.getInt(soundClipKey, 0)].setChecked(true);
	}

	/**
	 * An unreadable tag leaves clipNumber at 0. soundResId always follows the tapped row, but
	 * prefs, the dialog, the preview label and the animations change only when the index differs
	 * from the stored one; the -1 default makes the first choice always save.
	 */
	private void commitSoundClipChange(View view) {
		int clipNumber = 0;
		try {
			clipNumber = Integer.parseInt((String) view.getTag());
		} catch (Exception e) {
		}

		soundResId = MainActivity.sound_ClipsResIds[clipNumber];

		if (prefs.getInt(soundClipKey, -1) != clipNumber) {
			prefs.edit().putInt(soundClipKey, clipNumber).apply();
			updateSoundClipSelectionDialog();
			updateSelectedSoundClipSelectionPreview();

			MainActivity.instance.restartAnimations();
		}
	}

	/**
	 * Shows the stored clip as a one-based label, e.g. index 3 shows "Sound 4" in the resource's
	 * wording.
	 */
	public void updateSelectedSoundClipSelectionPreview() {
		TextView selectedSoundClip = (TextView) rootView.findViewById(R.id.soundClipAnimation1Preview);
		selectedSoundClip.setText(getActivity().getResources().getString(R.string.sound) + " " + (prefs.getInt(soundClipKey, 0) + 1));
	}

	/**
	 * Any dialog already registered under the tag is removed before this fragment's own dialog
	 * instance is shown under it.
	 */
	public void activateClipSelectionDialog() {
		FragmentManager manager = getFragmentManager();
		Fragment fragment = manager.findFragmentByTag("fragment_ClipSelectionDialog");
		if (fragment != null) {
			manager.beginTransaction().remove(fragment).commit();
		}

		clipSelectionDialog.show(getFragmentManager(), "fragment_ClipSelectionDialog");
	}

	/**
	 * The default clip is the first allowed letter's distance from 'a', e.g. "c,e,g" gives 'c' and
	 * index 2. The image changes only when the stored or default index is below the length of the
	 * clip array.
	 */
	public void updateSelectedClipSelectionPreview() {
		ImageView selectedClipForAnimation = (ImageView) rootView.findViewById(R.id.selectClipAnimation1_Preview);
		
		String[] allowedAnimationClipsLetters = allowedAnimationClips.split(",");
		char letter = allowedAnimationClipsLetters[0].charAt(0);
		int letterIndex = letter - 'a';
		
		if (selectedClipForAnimation != null && MainActivity.animation_ClipsResIds != null && prefs.getInt(animationClipKey, letterIndex) < MainActivity.animation_ClipsResIds.length) {
			selectedClipForAnimation.setImageResource(MainActivity.animation_ClipsResIds[prefs.getInt(animationClipKey, letterIndex)]);
		}
	}

	/**
	 * Removes any dialog already using the tag first, as activateClipSelectionDialog does.
	 */
	public void activateUsageSelectionDialog() {
		FragmentManager manager = getFragmentManager();
		Fragment fragment = manager.findFragmentByTag("fragment_UsageSelectionDialog");
		if (fragment != null) {
			manager.beginTransaction().remove(fragment).commit();
		}

		usageSelectionDialog.show(getFragmentManager(), "fragment_UsageSelectionDialog");
	}

	/**
	 * Maps the stored usage to its display name; the alarm value and unknown values fall to the
	 * default branch and leave the text unchanged.
	 */
	public void updateSelectedUsagePreview() {
		TextView selectedActionForAnimation = (TextView) rootView.findViewById(R.id.selectAnimationUsageAnimation1Preview);
		int animationUsagePrefs = prefs.getInt(animationUsageKey, 0);
		switch (animationUsagePrefs) {
		case UsageSelectionDialog.ANIMATION_USAGE_ALWAYS_ON_SCREEN:
			selectedActionForAnimation.setText(getActivity().getResources().getString(R.string.animation_usage_name_always_on_screen));
			break;
		case UsageSelectionDialog.ANIMATION_USAGE_MISSED_CALL:
			selectedActionForAnimation.setText(getActivity().getResources().getString(R.string.animation_usage_name_notification_for_missed_calls));
			break;
		case UsageSelectionDialog.ANIMATION_USAGE_SMS:
			selectedActionForAnimation.setText(getActivity().getResources().getString(R.string.animation_usage_name_notification_for_sms));
			break;

		default:
			break;
		}
	}
	
	/**
	 * The OK listener is empty; the dialog only informs the user.
	 */
	private void showInvisibleWidgetAlert() {
		new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.alert_title_notice))
		.setMessage(getString(R.string.alert_message_invisible_widget))
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
	
	/**
	 * Compares action names case-insensitively and refreshes only the preview the action names;
	 * other actions are ignored.
	 */
	private BroadcastReceiver updateSelectedUsagePreviewReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ACTION_UPDATE_SELECTED_USAGE".equalsIgnoreCase(intent.getAction())) {
				updateSelectedUsagePreview();
			}else if ("ACTION_UPDATE_SELECTED_CLIP".equalsIgnoreCase(intent.getAction())) {
				updateSelectedClipSelectionPreview();
			}
		}
	};
}
