/*
 * Covers the sound buttons on the first animation tab. Setup places one widget and selects clip
 * index 1 for it. It also grants write permission, mounts external storage and registers
 * LegacyMediaStore under the media store authority before the app opens, so the app's inserts
 * reach that table. Each test taps a button and answers the confirmation dialog. It then checks
 * the copied file, the default ringtone and notification URIs, and the toast text.
 */
package com.cydaren.livewidget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.cydaren.livewidget.HomeScreen.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "Set as ringtone" and "Set as SMS sound" on an animation tab, confirmed with yes or no. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	MainActivity activity;
	View tab;

	@Before
	public void openTabWithSoundTwo() {
		int widgetId = HomeScreen.placeWidget();
		// Clip index 1 is the second sound: the tests expect sound_2.wav and the toast name 'Sound
		// 2'.
		HomeScreen.prefs().edit().putInt("Animation_1_SelectedSoundClip_" + widgetId, 1).apply();
		shadowOf(HomeScreen.app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// This must happen before openApp, so the provider is already in place when the app
		// resolves the media store.
		Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
		activity = HomeScreen.openApp();
		tab = HomeScreen.showTab(activity, 0).getView();
	}

	/**
	 * The first click must open a dialog. Otherwise getLatestDialog returns an older dialog, or
	 * null.
	 */
	void confirm(int button, int which) {
		click(tab.findViewById(button));
		click(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which));
	}

	@Test
	public void ringtoneButtonCopiesTheSoundAndMakesItTheDefaultRingtoneThenSmsButtonReusesItsRow() {
		confirm(R.id.setSoundAsRingtone_Container, DialogInterface.BUTTON_POSITIVE);

		// The sound is copied into the app's external files folder before it is registered.
		assertTrue(new File(activity.getExternalFilesDir(null), "sound_2.wav").length() > 0);
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null);
		assertEquals("'Sound 2' " + activity.getString(R.string.successfully_set_ringtone), ShadowToast.getTextOfLatestToast());

		confirm(R.id.setSoundForSMS_Container, DialogInterface.BUTTON_POSITIVE);
		// Setting the SMS sound leaves the ringtone set by the first confirm in place.
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null);
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null);
		assertEquals("'Sound 2' " + activity.getString(R.string.successfully_set_notification), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void smsButtonMakesItTheNotificationSoundAndNoChangesNothing() {
		// Answering no writes nothing, so the notification URI is still null.
		confirm(R.id.setSoundForSMS_Container, DialogInterface.BUTTON_NEGATIVE);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

		confirm(R.id.setSoundForSMS_Container, DialogInterface.BUTTON_POSITIVE);
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null);
		// Only the notification type is set here, so the ringtone stays null.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
		assertEquals("'Sound 2' " + activity.getString(R.string.successfully_set_notification), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ringtoneButtonWhereTheSoundCannotBeWrittenSaysSoAndSetsNothing() throws Exception {
		// a plain file stands where the app's files folder should be
		File filesDir = activity.getExternalFilesDir(null);
		// delete() removes the folder only while it is empty. Both calls must return true, or the
		// test stops here.
		assertTrue(filesDir.delete() && filesDir.createNewFile());
		confirm(R.id.setSoundAsRingtone_Container, DialogInterface.BUTTON_POSITIVE);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
		assertEquals(activity.getString(R.string.error_setting_ringtone), ShadowToast.getTextOfLatestToast());
	}
}
