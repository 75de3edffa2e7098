/*
 * Builds a scrollable dialog where the user picks one animation clip for a given widget and
 * animation, saving the choice in shared preferences. onCreateDialog inflates a row per clip, adds
 * only the rows allowed for that animation, interleaves native ad containers, and pins the window
 * below the pager tab strip. Tapping an unlocked row runs commitClipChange, which saves the index,
 * rechecks the radio buttons, broadcasts ACTION_UPDATE_SELECTED_CLIP and restarts the animations.
 * Tapping a locked row offers a rewarded video or a lock notice. Ads come through the
 * FillableWithNativeAds methods before or after the dialog is built, so nativeAds keeps them until
 * their containers exist.
 */
package com.cydaren.livewidget.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerTabStrip;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.cydaren.livewidget.MainActivity;
import com.cydaren.livewidget.R;
import com.cydaren.livewidget.customComponents.FillableWithNativeAds;
import com.cydaren.livewidget.noblesse.LordOfTheSkins;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

public class ClipSelectionDialog extends DialogFragment implements FillableWithNativeAds {
	public static final String fragmentTag = "fragment_ClipSelectionDialog";
	private static final String LOG_TAG = "ClipSelectionDialog";
	/**
	 * Built and shown inside onCreateDialog; submitNativeAd treats null as meaning the ad
	 * containers do not exist yet.
	 */
	AlertDialog clipSelectionDialog;
	LinearLayout[] clipSelectionRows;
	RadioButton[] clipSelectionRbs;

	/**
	 * Preference key for the saved clip index, specific to one animation and one widget, e.g.
	 * animation 0 on widget 7 gives Animation_1_SelectedClip_7.
	 */
	String animationClipKey;
	/**
	 * Shared by every unlocked row and attached again when a locked row is unlocked later, so all
	 * rows commit selections the same way.
	 */
	View.OnClickListener clickListener;
	/**
	 * Clip index remembered by showWatchVideoAlert so that unlockBackgroundOnWatchedVideo knows
	 * which row to unlock once the video has been watched.
	 */
	int clickedClipIndex;
	public static final String ACTION_UPDATE_SELECTED_CLIP = "ACTION_UPDATE_SELECTED_CLIP";
	SharedPreferences prefs;
	LordOfTheSkins skinsLord;

	/**
	 * One inflated ad view per slot; slot n shows nativeAds.get(n).
	 */
	View[] nativeAdMainContainer;
	/**
	 * Ads in arrival order, possibly received before the dialog exists; needsNativeAd stops asking
	 * once its size reaches maxNumOfNativeAds.
	 */
	public ArrayList<CMSAd> nativeAds = new ArrayList<>();
	int maxNumOfNativeAds;
	IBackgroundsDialogChanges backgroundsDialogChangesListener;
	String allowedAnimationClips;

	/**
	 * The animation and widget ids travel in the arguments bundle read by onCreateDialog, while
	 * the ad slot count is set directly on the new instance.
	 */
	public static ClipSelectionDialog getInstance(int animationNum, int widgetId, int maxNumOfNativeAds) {
		ClipSelectionDialog fragment = new ClipSelectionDialog();
		fragment.maxNumOfNativeAds = maxNumOfNativeAds;
		Bundle bundle = new Bundle();
		bundle.putInt("AnimationNumKey", animationNum);
		bundle.putInt("WidgetIdKey", widgetId);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		prefs = getActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		skinsLord = LordOfTheSkins.getInstance(getActivity());
		Bundle args = getArguments();
		int currWidgetId = args.getInt("WidgetIdKey");

		String currWidgetIdSuffix = "_" + String.valueOf(currWidgetId);
		// The tab's animation: number n (0..3) keys "Animation_(n+1)_" and picks the tab's clip list.
		int animationNum = args.getInt("AnimationNumKey");
		animationClipKey = "Animation_" + (animationNum + 1) + "_SelectedClip" + currWidgetIdSuffix;
		allowedAnimationClips = getResources().getString(new int[] { R.string.animationClipsMain, R.string.animationClipsSMS,
				R.string.animationClipsMissedCalls, R.string.animationClipsAlarm }[animationNum]);
		// A row is built for every clip resource even when the animation allows only some of them,
		// so a row's index always equals its clip index.
		int numOfClips = MainActivity.animation_ClipsResIds.length;
		ScrollView sv = new ScrollView(getActivity());
		ViewGroup.LayoutParams svParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		sv.setLayoutParams(svParams);

		LinearLayout clipSelection = new LinearLayout(getActivity());
		clipSelection.setOrientation(LinearLayout.VERTICAL);
		clipSelection.setWeightSum(numOfClips);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		clipSelection.setLayoutParams(params);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		clipSelectionRows = new LinearLayout[numOfClips];
		clipSelectionRbs = new RadioButton[numOfClips];
		clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				commitClipChange(v);
			}
		};
		// For a locked row, if a rewarded video is ready the row's tag (its clip index) is passed
		// to the video alert and to the skins helper; otherwise only the plain lock notice
		// appears.
		View.OnClickListener lockAlertOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CMSMain.isADreadyForActionID(getActivity(), getActivity().getString(R.string.videoRewardId))) {
					showWatchVideoAlert((Integer) v.getTag());
					skinsLord.setOrderNumOfSkinToUnlock((Integer) v.getTag());
				} else {
					showLockAlert();
				}
			}
		};

		int i;
		for (i = 0; i < numOfClips; i++) {
			clipSelectionRows[i] = (LinearLayout) inflater.inflate(R.layout.layout_clip_selection_dialog_row,
					null);
			clipSelectionRbs[i] = (RadioButton) clipSelectionRows[i].findViewById(R.id.clip_selection_rb);
			// Lock state decides which listener the row gets and whether its lock icon shows;
			// INVISIBLE hides the icon but keeps its space in the layout.
			if (skinsLord.isUnlocked(i)) {
				clipSelectionRows[i].findViewById(R.id.clip_selection_container).setOnClickListener(clickListener);
				clipSelectionRows[i].findViewById(R.id.clip_selection_lock_image).setVisibility(View.INVISIBLE);
			} else {
				clipSelectionRows[i].findViewById(R.id.clip_selection_container).setOnClickListener(
						lockAlertOnClickListener);
				clipSelectionRows[i].findViewById(R.id.clip_selection_lock_image).setVisibility(View.VISIBLE);
			}
			// The tag carries the clip index that both listeners and commitClipChange read back.
			clipSelectionRows[i].findViewById(R.id.clip_selection_container).setTag(i);
			((ImageView) clipSelectionRows[i].findViewById(R.id.clip_selection_image))
					.setImageResource(MainActivity.animation_ClipsResIds[i]);
		}
		// The allowed list is comma-separated letters, e.g. "a,c,d" adds rows 0, 2 and 3 in that
		// order; rows not listed are built but never added to the layout.
		String[] allowedAnimationClipsLetters = allowedAnimationClips.split(",");
		final int numOfAllowedAnimationClips = allowedAnimationClipsLetters.length;
		int letterIndex;
		for (i = 0; i < numOfAllowedAnimationClips; i++) {
			letterIndex = allowedAnimationClipsLetters[i].charAt(0) - 97; // convert letter ('a' = 0) to clip index
			clipSelection.addView(clipSelectionRows[letterIndex]);
		}
		// Containers are inflated with clipSelection as parent for layout params but are not
		// attached yet.
		nativeAdMainContainer = new View[maxNumOfNativeAds];
		for (i = 0; i < maxNumOfNativeAds; i++) {
			nativeAdMainContainer[i] = inflater.inflate(R.layout.native_ad_background_item, clipSelection,
					false);
		}

		// Inserting from the last slot down keeps the lower target indices valid: with two slots,
		// container 1 goes to index 4, then container 0 to index 2, giving two rows, ad 0, two
		// rows, ad 1. Index 2*maxNumOfNativeAds must not exceed the number of rows already added.
		for (i = maxNumOfNativeAds; i > 0; i--) {
			// insert each ad container after every second clip row
			clipSelection.addView(nativeAdMainContainer[i - 1], i * 2);
		}
		// Ads that arrived before the dialog was built are bound now; slots without an ad are
		// hidden until submitNativeAd fills them.
		for (i = 0; i < nativeAdMainContainer.length; i++) {
			if (nativeAds.size() > 0 && i < nativeAds.size() && nativeAds.get(i) != null) {
				updateNativeAdLayout(i);
			}

			else {
				nativeAdMainContainer[i].setVisibility(View.GONE);
			}
		}
		sv.addView(clipSelection);
		// Marks the saved clip, or row 0 when nothing is stored yet.
		updateClipSelectionDialog();

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setView(sv);
		clipSelectionDialog = alert.create();
		clipSelectionDialog.setTitle(R.string.animation_clip_selection);
		clipSelectionDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						clipSelectionDialog.dismiss();
					}
				});
		if (clipSelectionDialog.getWindow() != null) {
			clipSelectionDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		// The dialog is shown before repositioning, and the attributes copied below come from its
		// window.
		clipSelectionDialog.show();
		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
		wmlp.copyFrom(clipSelectionDialog.getWindow().getAttributes());
		// Top-anchored window: y is the tab strip's screen top plus half its height divided by
		// MainActivity.scale, and the height runs from there to the screen bottom, e.g. top 200,
		// strip height 100 and scale 2 give y = 200 + 25 = 225.
		wmlp.gravity = Gravity.TOP;
		int[] tmpLocation = new int[2];
		// Requires the hosting activity's layout to contain pager_title_strip.
		PagerTabStrip tabStrip = (PagerTabStrip) getActivity().findViewById(R.id.pager_title_strip);
		int tabStripHeight = tabStrip.getHeight();
		tabStrip.getLocationOnScreen(tmpLocation); // this returns number of pixels
		// on lcd

		wmlp.y = tmpLocation[1] + ((int) ((tabStripHeight / 2) / MainActivity.scale));
		wmlp.height = MainActivity.screenHeight - wmlp.y;
		clipSelectionDialog.getWindow().setAttributes(wmlp);
		return clipSelectionDialog;
	}

	/**
	 * Clears every radio button and then checks the saved index (0 when none is saved), so exactly
	 * one stays marked.
	 */
	private void updateClipSelectionDialog() {
		for (RadioButton rb : clipSelectionRbs) {
			rb.setChecked(false);
		}
		clipSelectionRbs[prefs.getInt(animationClipKey, 0)].setChecked(true);
	}

	/**
	 * Reading with default -1 means that picking clip 0 with nothing saved still counts as a
	 * change. Only a real change saves the index, refreshes the buttons, sends the local broadcast
	 * and restarts the animations through MainActivity.instance.
	 */
	private void commitClipChange(View view) {
		int clipNumber = (Integer) view.getTag();
		if (prefs.getInt(animationClipKey, -1) != clipNumber) {
			prefs.edit().putInt(animationClipKey, clipNumber).apply();
			updateClipSelectionDialog();
			Intent intent = new Intent(ACTION_UPDATE_SELECTED_CLIP);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			MainActivity.instance.restartAnimations();
		}
	}

	/**
	 * Informational only: the single button just closes the alert, and it cannot be cancelled any
	 * other way.
	 */
	private void showLockAlert() {

		new AlertDialog.Builder(getActivity()).setTitle(getActivity().getString(R.string.alert_background_locked_title))
				.setMessage(getActivity().getString(R.string.alert_background_locked_message))

				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})

				.setCancelable(false).setIcon(R.drawable.ic_launcher).show();
	}

	/**
	 * Records which clip to unlock. On yes it asks the library to play the rewarded video for
	 * videoRewardId; no just closes the alert.
	 */
	private void showWatchVideoAlert(int clickedClipIndex) {
		this.clickedClipIndex = clickedClipIndex;
		new AlertDialog.Builder(getActivity()).setTitle(getActivity().getString(R.string.alert_background_locked_title))
				.setMessage(getActivity().getString(R.string.alert_watch_video_to_unlock_message))

				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CMSMain.showVideoRewardlForActionID(getActivity(),
								getActivity().getString(R.string.videoRewardId));
					}
				})

				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				}).setCancelable(false).setIcon(R.drawable.ic_launcher).show();
	}

	/**
	 * Called once the rewarded video has been watched: gives the remembered row the normal
	 * listener, hides its lock and selects it as if it had been tapped. Does nothing before the
	 * rows exist.
	 */
	public void unlockBackgroundOnWatchedVideo() {
		if (clipSelectionRows != null && clipSelectionRows[clickedClipIndex] != null) {
			clipSelectionRows[clickedClipIndex].findViewById(R.id.clip_selection_container)
					.setOnClickListener(clickListener);
			clipSelectionRows[clickedClipIndex].findViewById(R.id.clip_selection_lock_image).setVisibility(
					View.INVISIBLE);
			commitClipChange(clipSelectionRows[clickedClipIndex].findViewById(R.id.clip_selection_container));
		}
	}

	/**
	 * Same unlock as above for the given clip index, but it leaves the current selection
	 * unchanged.
	 */
	public void unlockBackgroundOnNotificationReceived(int indexOfUnlockedClip) {
		if (clipSelectionRows != null && clipSelectionRows[indexOfUnlockedClip] != null) {
			clipSelectionRows[indexOfUnlockedClip].findViewById(R.id.clip_selection_container).setOnClickListener(
					clickListener);
			clipSelectionRows[indexOfUnlockedClip].findViewById(R.id.clip_selection_lock_image).setVisibility(
					View.INVISIBLE);
		}
	}

	@Override
	public boolean needsNativeAd() {
		// True while fewer ads are held than there are slots.
		return nativeAds.size() < maxNumOfNativeAds;
	}

	@Override
	public void submitNativeAd(CMSAd nativeAd) {
		// Stored even when the dialog is not built yet or all slots are full; the n-th ad always
		// belongs to slot n.
		nativeAds.add(nativeAd);
		if (clipSelectionDialog != null) {
			int nativeAdContainerIndex = nativeAds.size() - 1;
			// Ads past the last slot stay in the list but are never displayed.
			if (nativeAdContainerIndex < nativeAdMainContainer.length) {
				updateNativeAdLayout(nativeAdContainerIndex);
			}
		}
	}

	@Override
	public void noMoreAds() {
	}

	/**
	 * Fills slot index with the ad at the same index: the icon through the image loader, the
	 * title, the call-to-action text, click registration on the whole container, and any view the
	 * ad requires, inserted first in its holder. It then shows the slot. Both nativeAds and
	 * nativeAdMainContainer must already hold that index.
	 */
	public void updateNativeAdLayout(int index) {
		CMSAd nativeAd = nativeAds.get(index);
		FrameLayout container = (FrameLayout) nativeAdMainContainer[index];
		// Populate image
		ImageView iconI = (ImageView) container.findViewById(R.id.imgNativeAd);
		// An image-loading failure is only logged, so the text and click handling still get bound.
		try {
			ImageLoader.getInstance().displayImage(nativeAd.iconLink(), iconI);
		} catch (Exception e) {
			Log.i(LOG_TAG, "Greska pri ucitavanju nativa ad slicice!");
		}
		AutofitTextView adTitle = (AutofitTextView) container.findViewById(R.id.txtNativeAdTitle);
		adTitle.setText(nativeAd.getName());
		AutofitTextView buttonAd = (AutofitTextView) container.findViewById(R.id.txtActionButtonTitle);
		buttonAd.setText(nativeAd.getCallToAction());
		nativeAd.registerViewForInteraction(getActivity(), container);
		View mustView = nativeAd.mustIncludeView(getActivity());
		RelativeLayout mustViewHolder = (RelativeLayout) container.findViewById(R.id.rlMustViewHolder);
		if (mustView != null) {
			mustViewHolder.addView(mustView, 0);
		}
		container.setVisibility(View.VISIBLE);
	}

	/**
	 * Callback type for dismissal of the dialog, used as the type of
	 * backgroundsDialogChangesListener.
	 */
	public interface IBackgroundsDialogChanges {
		void onDialogDismissed();
	}
}
