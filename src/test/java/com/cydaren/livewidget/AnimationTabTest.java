/*
 * Uses the widget's animation tabs as a user would: a widget is placed, MainActivity is opened and
 * clicks go to the views of a tab or of the dialog it opens. Each check reads the saved per-widget
 * preferences and the flippers shown in the preview and on the placed widget, so a setting is
 * followed from the click all the way to both drawings. Tab position n edits the keys
 * Animation_(n+1)_..._widgetId, even though every tab's layout uses the Animation1 view ids.
 */
package com.cydaren.livewidget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydaren.livewidget.noblesse.LordOfTheSkins;
import com.kovacnicaCmsLibrary.CMSMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.cydaren.livewidget.HomeScreen.click;
import static com.cydaren.livewidget.HomeScreen.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The animation tabs, driven as a user does: MainActivity, a tab, a click on its rows. */
@RunWith(RobolectricTestRunner.class)
public class AnimationTabTest {
	int widgetId;
	MainActivity activity;

	@Before
	public void openApp() {
		widgetId = HomeScreen.placeWidget();
		activity = HomeScreen.openApp();
	}

	@After
	public void noRewardedVideo() {
		// rewardedVideoReady is static, so it is reset after every test to keep a ready video from
		// carrying over into the next one.
		CMSMain.rewardedVideoReady = false;
	}

	View tab(int position) {
		return HomeScreen.showTab(activity, position).getView();
	}

	List<String> preview() {
		return WidgetViews.shownFlippers(activity.findViewById(R.id.widget_preview));
	}

	List<String> widget() {
		return WidgetViews.shownFlippers(HomeScreen.widgetView(widgetId));
	}

	static AlertDialog latestAlert() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** The rows with this id in the latest dialog, in order. */
	static List<View> dialogRows(int id) {
		// Searches the latest dialog's whole decor view, so rows that are scrolled out of sight
		// are counted as well.
		return WidgetViews.allWithId(latestAlert().getWindow().getDecorView(), id);
	}

	@Test
	public void animationOnOffIsSavedAndReachesPreviewAndWidget() {
		View tab = tab(0);
		click(tab.findViewById(R.id.toggleAnimation1_Container));

		// The default of true means the assertion fails if the key was never written.
		assertFalse(prefs().getBoolean("Animation_1_Enabled_" + widgetId, true));
		assertFalse(tab.findViewById(R.id.selectClipAnimation1_Layout).isClickable());
		assertEquals(View.GONE, tab.findViewById(R.id.selectClipAnimation1_Preview).getVisibility());
		// The preview keeps drawing the other enabled animations, frames a_1 to a_3.
		assertEquals(Arrays.asList("widget_flipper_2x2_2_2_1: a_1 a_2 a_3", "widget_flipper_2x2_2_2_2: a_1 a_2 a_3"), preview());
		// nothing left on the widget but the corner frame
		assertEquals(Collections.singletonList("widget_flipper_1x1_1_1: select_white"), widget());
		// Turning off this animation leaves the widget with nothing to show, which raises the
		// invisible-widget alert.
		assertEquals(activity.getString(R.string.alert_message_invisible_widget), shadowOf(latestAlert()).getMessage());

		// re-enabled after the size editor cleared its place: the first free 1x1 place from field 1
		prefs().edit().remove("Animation_1_Position_" + widgetId).remove("Animation_1_Size_" + widgetId).apply();
		click(tab.findViewById(R.id.toggleAnimation1_Container));
		// Animation 1 gets position 1 and size 1.
		assertEquals(1, prefs().getInt("Animation_1_Position_" + widgetId, -1));
		assertEquals(1, prefs().getInt("Animation_1_Size_" + widgetId, -1));
		assertTrue(tab.findViewById(R.id.selectClipAnimation1_Layout).isClickable());
		assertEquals(Collections.singletonList("widget_flipper_1x1_1_2: a_1 a_2 a_3"), widget());
	}

	@Test
	public void reEnabledAnimationTakesAFieldThatNoOtherAnimationCovers() {
		View tab = tab(1);
		// On tab 1 this click turns animation 2 off; the second click turns it back on once its
		// place has been removed.
		click(tab.findViewById(R.id.toggleAnimation1_Container));
		// animation 3 in the bottom-left 2x2 block (fields 12, 13, 16, 17); animation 2 off with no place
		prefs().edit().putInt("Animation_3_Position_" + widgetId, 6).remove("Animation_2_Position_" + widgetId)
				.remove("Animation_2_Size_" + widgetId).apply();
		click(tab.findViewById(R.id.toggleAnimation1_Container));
		// With animation 3 placed at position 6, the place found for animation 2 is 11.
		assertEquals(11, prefs().getInt("Animation_2_Position_" + widgetId, -1));
	}

	@Test
	public void clipChoiceOnTabTwoSelectsUnlockedClipsAndUnlocksOneForARewardedVideo() {
		LordOfTheSkins skins = LordOfTheSkins.getInstance(activity);
		// Skin 2 is unlocked beforehand, so clip c can be picked straight away.
		skins.setOrderNumOfSkinToUnlock(2);
		skins.unlockSkin();
		View tab = tab(1);
		click(tab.findViewById(R.id.selectClipAnimation1_Layout));
		List<View> rows = dialogRows(R.id.clip_selection_container);
		// Four rows, one per clip a to d.
		assertEquals(4, rows.size());

		click(rows.get(2));
		// The choice is saved only for animation 2, and animation 1 keeps clip 0.
		assertEquals(2, prefs().getInt("Animation_2_SelectedClip_" + widgetId, -1));
		assertEquals(0, prefs().getInt("Animation_1_SelectedClip_" + widgetId, -1));
		assertTrue(preview().contains("widget_flipper_2x2_2_2_1: c_1 c_2 c_3"));
		ImageView tabPreview = (ImageView) tab.findViewById(R.id.selectClipAnimation1_Preview);
		assertEquals(R.drawable.c_0, shadowOf(tabPreview.getDrawable()).getCreatedFromResId());

		// clip b is locked: the lock alert, or with a rewarded video ready, the video alert
		click(rows.get(1));
		assertEquals(activity.getString(R.string.alert_background_locked_message), shadowOf(latestAlert()).getMessage());
		// Clicking the same locked row again now brings up the video alert instead of the lock
		// alert.
		CMSMain.rewardedVideoReady = true;
		click(rows.get(1));
		assertEquals(activity.getString(R.string.alert_watch_video_to_unlock_message), shadowOf(latestAlert()).getMessage());
		// The positive button leads to the reward, which unlocks skin 1 and selects clip b for
		// animation 2.
		click(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(skins.isUnlocked(1));
		assertEquals(1, prefs().getInt("Animation_2_SelectedClip_" + widgetId, -1));
		assertTrue(preview().contains("widget_flipper_2x2_2_2_1: b_1 b_2 b_3"));
	}

	@Test
	public void usageChoiceOnTabTwoGoesThroughThePermissionAndTheWidgetFollows() {
		View tab = tab(1);
		click(tab.findViewById(R.id.selectAnimationUsageAnimation1_Layout));
		click(latestAlert().findViewById(R.id.animation_usage_always_on_screen_selection));
		// Usage 0 is "always on screen", and with it the widget shows animation 2's frames.
		assertEquals(0, prefs().getInt("Animation_2_SelectedUsage_" + widgetId, -1));
		assertEquals(activity.getString(R.string.animation_usage_name_always_on_screen),
				((TextView) tab.findViewById(R.id.selectAnimationUsageAnimation1Preview)).getText().toString());
		assertTrue(widget().contains("widget_flipper_2x2_2_2_1: a_1 a_2 a_3"));

		// SMS needs RECEIVE_SMS: refused, nothing changes; granted, the choice is committed
		AlertDialog usageDialog = latestAlert();
		click(usageDialog.findViewById(R.id.notification_for_sms_selection));
		// The SMS usage first asks for RECEIVE_SMS.
		assertEquals("android.permission.RECEIVE_SMS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		activity.onRequestPermissionsResult(MainActivity.REQUEST_USAGE_PERMISSION,
				new String[] { "android.permission.RECEIVE_SMS" }, new int[] { PackageManager.PERMISSION_DENIED });
		// After a refusal, the saved usage stays at 0.
		assertEquals(0, prefs().getInt("Animation_2_SelectedUsage_" + widgetId, -1));
		activity.onRequestPermissionsResult(MainActivity.REQUEST_USAGE_PERMISSION,
				new String[] { "android.permission.RECEIVE_SMS" }, new int[] { PackageManager.PERMISSION_GRANTED });
		HomeScreen.idle();
		// After the grant, usage 2 is committed for animation 2 only.
		assertEquals(2, prefs().getInt("Animation_2_SelectedUsage_" + widgetId, -1));
		assertEquals(0, prefs().getInt("Animation_1_SelectedUsage_" + widgetId, -1));
		assertEquals(activity.getString(R.string.animation_usage_name_notification_for_sms),
				((TextView) tab.findViewById(R.id.selectAnimationUsageAnimation1Preview)).getText().toString());
		// An animation that waits for an SMS no longer appears on the widget.
		assertFalse(widget().contains("widget_flipper_2x2_2_2_1: a_1 a_2 a_3"));

		click(usageDialog.getButton(DialogInterface.BUTTON_POSITIVE));
		// Closing the usage dialog with nothing left visible raises the invisible-widget alert.
		assertEquals(activity.getString(R.string.alert_message_invisible_widget), shadowOf(latestAlert()).getMessage());
	}

	@Test
	public void liveOffLeavesTheStillFrame() {
		View tab = tab(0);
		click(tab.findViewById(R.id.toggleLiveAnimation1_Container));
		assertFalse(prefs().getBoolean("Animation_1_Animated_" + widgetId, true));
		// With live mode off, only the still frame a_0 is drawn on the widget and in the preview.
		assertEquals(Collections.singletonList("widget_flipper_3x3_1: a_0"), widget());
		assertTrue(preview().contains("widget_flipper_3x3_1: a_0"));

		click(tab.findViewById(R.id.toggleLiveAnimation1_Container));
		assertEquals(Collections.singletonList("widget_flipper_3x3_1: a_1 a_2 a_3"), widget());
	}

	@Test
	public void soundOnOffClipAndVolume() {
		AnimationOneFragment fragment = (AnimationOneFragment) HomeScreen.showTab(activity, 0);
		View tab = fragment.getView();
		click(tab.findViewById(R.id.toggleSoundAnimation1_Container));
		assertFalse(prefs().getBoolean("Animation_1_SoundEnabled_" + widgetId, true));
		assertEquals(View.GONE, tab.findViewById(R.id.soundClipAnimation1_Container).getVisibility());
		click(tab.findViewById(R.id.toggleSoundAnimation1_Container));
		// The sound clip row shows again when sound is turned back on.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.soundClipAnimation1_Container).getVisibility());

		click(tab.findViewById(R.id.soundClipAnimation1_Container));
		List<View> rows = dialogRows(R.id.sound_clip_selection_container);
		// Labels count from 1, so row 2 reads "Sound 3".
		assertEquals("Sound 3", ((TextView) rows.get(2).findViewById(R.id.sound_clip_selection_text)).getText().toString());
		click(rows.get(1));
		assertEquals(1, prefs().getInt("Animation_1_SelectedSoundClip_" + widgetId, -1));
		assertEquals("Sound 2", ((TextView) tab.findViewById(R.id.soundClipAnimation1Preview)).getText().toString());
		// Picking a row saves its index, 1 here, updates the tab label to "Sound 2" and plays
		// sound_2.
		assertTrue(HomeScreen.plays(fragment.mediaPlayer, R.raw.sound_2));
		click(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE));

		click(tab.findViewById(R.id.volumeAnimation1_Container));
		SeekBar seekBar = (SeekBar) latestAlert().findViewById(R.id.volumeSeekBar);
		// Volume 100 on the seek bar corresponds to the saved default of 1.0.
		assertEquals(100, seekBar.getProgress());
		MediaPlayer preview = fragment.mediaPlayer;
		seekBar.setProgress(40);
		// Moving the seek bar to 40 ends the preview player; the OK button then saves the volume
		// as 0.4.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
		click(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(0.4f, prefs().getFloat("Animation_1_SoundVolume_" + widgetId, 1f), 0.001f);
	}
}
