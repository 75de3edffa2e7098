/*
 * Sets up the settings screen for one widget. onCreate reads the display size, fills the static
 * clip and sound resource tables, picks the widget from the launching intent (or the first placed
 * widget) and builds a tab pager over its settings. Setting changes are shown through
 * restartAnimations, which redraws the preview and every placed widget. Actions that need a
 * permission keep their arguments in fields until onRequestPermissionsResult finishes them. The
 * unlock receiver and CMSMain are active only between onResume and onPause.
 */
package com.cydaren.livewidget;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.cydaren.livewidget.fragments.ClipSelectionDialog;
import com.cydaren.livewidget.fragments.UsageSelectionDialog;
import com.cydaren.livewidget.noblesse.LordOfTheSkins;
import com.kovacnicaCmsLibrary.CMSMain;

import java.io.File;
import java.util.Date;

/**
 * The app's screen: the widget preview above the settings tabs of one widget.
 */
public class MainActivity extends Activity implements CMSMain.CMSMainInterface {

	/**
	 * Request codes tell onRequestPermissionsResult which held-back action to finish: 1 finishes a
	 * usage change and 2 finishes a ringtone.
	 */
	static final int REQUEST_USAGE_PERMISSION = 1;
	static final int REQUEST_STORAGE_PERMISSION = 2;

	/**
	 * Public and static so they can be read without a reference to the activity; onCreate rewrites
	 * them each time it runs.
	 */
	public static MainActivity instance;
	public static int screenWidth;
	public static int screenHeight;
	public static float scale;
	/**
	 * Drawable "<letter>_0" of each clip, indexed by clip number.
	 */
	public static int[] animation_ClipsResIds;
	/**
	 * Raw "sound_1", "sound_2", ... indexed by sound clip number.
	 */
	public static int[] sound_ClipsResIds;
	/**
	 * The animation tapped on the widget that started this screen, -1 otherwise.
	 */
	public static int clickedAnimationIndex = -1;

	LiveWidgetEngine engine;
	/**
	 * The widget whose settings this screen edits; the preview and the tabs are built from this
	 * id.
	 */
	int currWidgetId;
	ViewGroup widgetPreview;
	ViewPager mViewPager;

	/**
	 * Arguments held back while a permission answer is pending. Only one request of each kind is
	 * kept, so a second request before the answer replaces the first.
	 */
	UsageSelectionDialog usageDialogWaitingForPermission;
	int usageWaitingForPermission;
	int ringtoneIndexWaitingForPermission;
	int ringtoneTypeWaitingForPermission;

	/**
	 * Registered in onResume and unregistered in onPause, so an unlock broadcast reaches an open
	 * clip dialog only while the screen is in front.
	 */
	BroadcastReceiver unlockBackgroundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ClipSelectionDialog dialog = (ClipSelectionDialog) getFragmentManager().findFragmentByTag(ClipSelectionDialog.fragmentTag);
			if (dialog != null) {
				// When the broadcast has no clip index, clip 0 is used.
				dialog.unlockBackgroundOnNotificationReceived(intent.getIntExtra(getString(R.string.intentKey_ClipIndexToUnlock), 0));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		scale = metrics.density;

		engine = new LiveWidgetEngine();
		engine.init(this);

		// init counted the clips; each clip's still frame stands for it
		animation_ClipsResIds = new int[LiveWidgetEngine.animationFlipInterval.length];
		for (int i = 0; i < animation_ClipsResIds.length; i++) {
			// For example, i = 2 gives the name "c_0". getIdentifier returns 0 when no such
			// drawable exists.
			animation_ClipsResIds[i] = getResources().getIdentifier((char) ('a' + i) + "_0", "drawable", getPackageName());
		}
		// Counts sound_1, sound_2, ... up to the first missing name, since getIdentifier returns 0
		// for a missing resource. If sound_3 is missing, the count stops at 2 even when sound_4
		// exists.
		int numOfSounds = 0;
		while (getResources().getIdentifier("sound_" + (numOfSounds + 1), "raw", getPackageName()) > 0) {
			numOfSounds++;
		}
		sound_ClipsResIds = new int[numOfSounds];
		for (int i = 0; i < numOfSounds; i++) {
			// Index i holds sound_(i+1), so index 0 is sound_1.
			sound_ClipsResIds[i] = getResources().getIdentifier("sound_" + (i + 1), "raw", getPackageName());
		}

		int[] widgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, LiveWidgetProvider.class));
		// With no widget placed and no extra in the intent, widget id 0 is used.
		currWidgetId = getIntent().getIntExtra(PrefsKeys.CLICKED_ANIMATION_WIDGET_ID, widgetIds.length > 0 ? widgetIds[0] : 0);
		// Runs before the pager and the preview read any setting of currWidgetId.
		engine.initDefaults(currWidgetId);

		// The value is -1 when the intent names no tapped animation.
		clickedAnimationIndex = getIntent().getIntExtra(PrefsKeys.CLICKED_ANIMATION_INDEX, -1);
		if (clickedAnimationIndex >= 0) {
			// the user has seen the SMS or missed call that the widget showed
			LiveWidgetEngine.showNotificationSMS = false;
			LiveWidgetEngine.showNotificationMissedCall = false;
		}

		setContentView(R.layout.activity_main);
		widgetPreview = (ViewGroup) findViewById(R.id.widget_preview);

		FragmentPagerAdapter adapter;
		// The version string decides which pager adapter is used; the comparison ignores case.
		if ("ONLY_ONE".equalsIgnoreCase(getString(R.string.version))) {
			adapter = new SectionsPagerAdapterFor_ONLY_ONE(getFragmentManager(), this, currWidgetId);
		} else {
			adapter = new SectionsPagerAdapter(getFragmentManager(), this, currWidgetId);
		}
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(adapter);
		((PagerTabStrip) findViewById(R.id.pager_title_strip)).setTabIndicatorColor(getResources().getColor(R.color.tab_indicator_color));
		if (clickedAnimationIndex >= 0) {
			// The tab position equals the tapped animation's index, 0 to 3 as the widget sends it.
			mViewPager.setCurrentItem(clickedAnimationIndex);
		}

		restartAnimations();

		// Starts AlarmService's alarm only while some skin is still locked.
		if (LordOfTheSkins.getInstance(this).isThereAnyLockedSkin()) {
			new AlarmService().startAlarm(this, false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// CMSMain.resume and CMSMain.pause are paired with this activity's own resume and pause.
		CMSMain.resume(this, this);
		// The action is the package name followed by the string resource, so only broadcasts
		// carrying this package's prefix match.
		registerReceiver(unlockBackgroundReceiver, new IntentFilter(getPackageName() + getString(R.string.intentKey_ActionUnlockIntent)));
	}

	@Override
	protected void onPause() {
		super.onPause();
		CMSMain.pause(this);
		// Must mirror the register call in onResume, because unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(unlockBackgroundReceiver);
	}

	/**
	 * Redraws the preview and every placed widget from the saved settings.
	 */
	public void restartAnimations() {
		// Runs cleanAnimations before setAnimations, the same order onUpdate uses for each widget.
		engine.cleanAnimations(widgetPreview);
		engine.setAnimations(widgetPreview, currWidgetId);
		LiveWidgetProvider.updateAllWidgets(this);
	}

	/**
	 * Sets sound clip index as ringtone (type 0) or SMS sound (type 1), once the app may write
	 * the system settings and the storage.
	 */
	public void tryToSetRingtone(int index, int type) {
		// Before Android 6.0 (API 23) both rights come with the install, so the sound is set at
		// once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				// Sends the user to the system page for this app and sets nothing; no result is
				// awaited, so the user has to choose the sound again afterwards.
				startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())));
				return;
			}
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// Stored so that onRequestPermissionsResult can finish the same call once storage
				// is granted.
				ringtoneIndexWaitingForPermission = index;
				ringtoneTypeWaitingForPermission = type;
				requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_STORAGE_PERMISSION);
				return;
			}
		}
		setRingtone(index, type);
	}

	private void setRingtone(int index, int type) {
		// RingtoneSettings copies each raw sound under its file name, extension included
		String[] melodies = new String[sound_ClipsResIds.length];
		TypedValue value = new TypedValue();
		for (int i = 0; i < melodies.length; i++) {
			// With resolveRefs set to true, value.string holds the resource's packaged path;
			// getName keeps only its last segment.
			getResources().getValue(sound_ClipsResIds[i], value, true);
			melodies[i] = new File(value.string.toString()).getName();
		}
		RingtoneSettings ringtoneSettings = new RingtoneSettings();
		ringtoneSettings.initMelodies(melodies);
		// index counts from 0 in the same order as sound_ClipsResIds, so index 1 is sound_2.
		ringtoneSettings.setRingtone(this, index, type);
	}

	public void checkSmsPermissionsAndRun(UsageSelectionDialog dialog, int usage) {
		checkPermissionAndRun(Manifest.permission.RECEIVE_SMS, dialog, usage);
	}

	public void checkPhoneStatePermissionsAndRun(UsageSelectionDialog dialog, int usage) {
		checkPermissionAndRun(Manifest.permission.READ_PHONE_STATE, dialog, usage);
	}

	private void checkPermissionAndRun(String permission, UsageSelectionDialog dialog, int usage) {
		// If the permission is already granted, the usage is committed at once; otherwise the
		// dialog and usage wait in fields for the answer.
		if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			dialog.commitUsageChange(usage);
		} else {
			usageDialogWaitingForPermission = dialog;
			usageWaitingForPermission = usage;
			requestPermissions(new String[] { permission }, REQUEST_USAGE_PERMISSION);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A refusal, or an empty result when the request was interrupted, leaves the held-back
		// action undone and its fields unchanged.
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// The dialog is checked for null because no usage request may have been made since the
		// activity started.
		if (requestCode == REQUEST_USAGE_PERMISSION && usageDialogWaitingForPermission != null) {
			usageDialogWaitingForPermission.commitUsageChange(usageWaitingForPermission);
		} else if (requestCode == REQUEST_STORAGE_PERMISSION) {
			setRingtone(ringtoneIndexWaitingForPermission, ringtoneTypeWaitingForPermission);
		}
	}

	/*
	BEGIN CMS SECTION - CMSMainInterface interface.
	*/
	@Override
	public void onRewardForVideo() {
		// Unlocks the skin last passed to setOrderNumOfSkinToUnlock, then lets an open clip
		// dialog, if there is one, show the change.
		LordOfTheSkins.getInstance(this).unlockSkin();
		ClipSelectionDialog dialog = (ClipSelectionDialog) getFragmentManager().findFragmentByTag(ClipSelectionDialog.fragmentTag);
		if (dialog != null) {
			dialog.unlockBackgroundOnWatchedVideo();
		}
	}

	/**
	 * The remaining callbacks of the interface have empty bodies.
	 */
	@Override
	public void onCMSReady(boolean isRewardAvaliable) {
	}

	@Override
	public void bannerAvaiableForActionID(String actionId) {
	}

	@Override
	public void bannerUnavaibleForActionID(String actionId) {
	}

	@Override
	public void fullScreenADdisplayedForActionID(String actionId) {
	}

	@Override
	public void fullScreenADclosedForActionID(String actionId) {
	}

	@Override
	public void stickeeAvaiableForActionID(String actionId) {
	}

	@Override
	public void stickeeViewAvaiableForActionID(String actionId) {
	}

	@Override
	public void nativeAvaiableForActionID(String actionId) {
	}

	@Override
	public void onGetCurrentServerTime(Date currentTime) {
	}

	@Override
	public void hideLoading() {
	}
	/*
	Finish CMS Section
	*/
}
