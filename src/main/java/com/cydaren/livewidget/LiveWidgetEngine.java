/*
 * Builds the animated content of a home-screen widget from per-widget SharedPreferences, working
 * on either a RemoteViews or a live ViewGroup. init stores the context, opens the shared
 * "app_prefs" file, finds the available clips from drawable names and fills the flipper id tables;
 * it must run before any other instance method. initDefaults writes first-use values for one
 * widget id, cleanAnimations hides and empties every flipper, and setAnimations then reads up to
 * four slots' settings and fills one flipper per slot with frame images. Static fields carry the
 * prefs, clip tables, notification flags and chosen view ids and usages between instances and
 * other code.
 */
package com.cydaren.livewidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.ViewFlipper;

import com.cydaren.livewidget.fragments.UsageSelectionDialog;

public class LiveWidgetEngine {

	public static final String LOG_TAG = "LiveWidgetEngine";

	/**
	 * Size codes stored under "Animation_n_Size"; setOneAnimation maps each code to one table of
	 * flipper ids, and the position value indexes into that table.
	 */
	public static final int ANIMATION_SIZE_ONLY_ONE = 0;
	public static final int ANIMATION_SIZE_SMALL = 1;
	public static final int ANIMATION_SIZE_MEDIUM = 2;
	public static final int ANIMATION_SIZE_LARGE = 3;

	/**
	 * Fallbacks used by setAnimations only when the size key is absent; initDefaults normally
	 * writes its own values first, so these apply only to a widget id that was never initialised.
	 */
	public static final int DEFAULT_ANIMATION_1_SIZE = 1;
	public static final int DEFAULT_ANIMATION_2_SIZE = 1;
	public static final int DEFAULT_ANIMATION_3_SIZE = 1;
	public static final int DEFAULT_ANIMATION_4_SIZE = 1;

	/**
	 * Fallback positions used when the position key is missing, for example for a widget id whose
	 * position defaults were skipped because defaultPositionAlreadySet was already true.
	 */
	public static final int DEFAULT_ANIMATION_1_POSITION = 1;
	public static final int DEFAULT_ANIMATION_2_POSITION = 8;
	public static final int DEFAULT_ANIMATION_3_POSITION = 11;
	public static final int DEFAULT_ANIMATION_4_POSITION = 3;

	/**
	 * Both arrays are indexed by clip number, where 0 is letter "a", 1 is "b" and so on; they are
	 * static and replaced on each init call.
	 */
	public static int[] animationList;
	public static int[] animationFlipInterval;

	public static int[] numberOfFramesForClip;

	public static final int FIELDS_PER_ROW = 4;
	
	/**
	 * Resolved flipper id of each slot, written by setAnimations only when that slot is drawn; a
	 * skipped slot keeps whatever id an earlier call stored.
	 */
	public static int animation1_viewId;
	public static int animation2_viewId;
	public static int animation3_viewId;
	public static int animation4_viewId;
	
	/**
	 * Usage code of each slot, copied from prefs when the slot is drawn; like the view ids, it is
	 * left unchanged when the slot is skipped.
	 */
	public static int animation1_usage;
	public static int animation2_usage;
	public static int animation3_usage;
	public static int animation4_usage;
	
	/**
	 * Set by init to the first small flipper, the same flipper setAnimations uses for the fallback
	 * corner background.
	 */
	public static int corner_viewId;

	/**
	 * Read by setAnimations: while false, a RemoteViews slot whose usage is missed call or SMS is
	 * not drawn, and an alarm slot shows a still frame instead of animating. They must be set
	 * before setAnimations runs for a change to appear.
	 */
	public static boolean showNotificationMissedCall = false;
	public static boolean showNotificationSMS = false;
	public static boolean showNotificationAlarm = false;


	/**
	 * Counts clips by probing drawables "a_1", "b_1", ... until getIdentifier returns 0, then
	 * looks up each clip's array id and parses its flip interval. Example: if a_1, b_1 and c_1
	 * exist but d_1 does not, letter ends at 3 and both arrays get length 3. Each found letter
	 * needs a string "animation_flip_interval_<letter>" holding an integer, otherwise getString or
	 * parseInt throws.
	 */
	private void initAnimationListResIds(Context c) {
		// set ResIDs for all "animation_list..." arrays
		// also initialize animationFlipInterval[]
		int letter = 0;
		// search from "a" and increment until we find drawable "x_1" that is
		// not positive
		while (c
				.getResources()
				.getIdentifier(
						String.valueOf(Character.toChars(letter + 97)) + "_1",
						"drawable", c.getPackageName()) > 0) {
			letter = letter + 1;
		}
		animationList = new int[letter];
		animationFlipInterval = new int[letter];
		for (int i = 0; i < letter; i++) {
			String letterString = String.valueOf(Character.toChars(i + 97));
			animationList[i] = c.getResources().getIdentifier(
					"animation_list_" + letterString, "array",
					c.getPackageName());
			int flipIntervalResId = c.getResources().getIdentifier(
					"animation_flip_interval_" + letterString, "string",
					c.getPackageName());
			animationFlipInterval[i] = Integer
					.parseInt(c.getResources().getString(flipIntervalResId));
		}
	}

	/**
	 * Set by init and used by initDefaults and addAnimationFrames for resources and the package
	 * name, so init must come first.
	 */
	Context context;

	/**
	 * True when the string resource "version" equals "ONLY_ONE" ignoring case; then only slot 1 is
	 * drawn and its default size is the single full-size flipper.
	 */
	boolean isVersion_ONLY_ONE = false;

	/**
	 * Static, so every engine instance shares the last file opened by init; one file holds all
	 * widgets and each key carries a "_<widgetId>" suffix.
	 */
	public static SharedPreferences prefs;
	public static SharedPreferences.Editor editor;

	/**
	 * Per engine instance rather than per widget id: after the first initDefaults call, later
	 * calls on the same instance write no position defaults for any widget id.
	 */
	boolean defaultPositionAlreadySet = false;

	/**
	 * Writes a value only for keys that are still absent, so calling it again never overwrites a
	 * user's choice. Requires init to have set prefs and context.
	 */
	public void initDefaults(int currWidgetId) {

		// Set all needed default values in SharedPreferences,
		// when we first time use them.
		// For example, when app is used first time on device.
		
		// "currWidgetIdSuffix" - is a private str consisted from "_<currentWidgetNumber>"
		String currWidgetIdSuffix = "_"
				+ String.valueOf(currWidgetId);

		editor = prefs.edit();

		// Slot 4 starts disabled; slots 1 to 3 get no Enabled key here and setAnimations reads a
		// missing one as true.
		if (!prefs.contains("Animation_4_Enabled" + currWidgetIdSuffix)) {
			editor.putBoolean("Animation_4_Enabled" + currWidgetIdSuffix,
					false);
		}

		if (!prefs.contains("Animation_1_SelectedUsage" + currWidgetIdSuffix)) {
			editor.putInt("Animation_1_SelectedUsage" + currWidgetIdSuffix, 0 );
		}

		// Default sizes are large (3) for slot 1, or 0 in the ONLY_ONE version, medium (2) for
		// slots 2 and 3 and small (1) for slot 4.
		if (!prefs.contains("Animation_1_Size" + currWidgetIdSuffix)) {
			if (isVersion_ONLY_ONE) {
				editor.putInt("Animation_1_Size" + currWidgetIdSuffix, 0);
			} else {
				editor.putInt("Animation_1_Size" + currWidgetIdSuffix, 3);
			}

		}

		if (!prefs.contains("Animation_2_Size" + currWidgetIdSuffix)) {
			editor.putInt("Animation_2_Size" + currWidgetIdSuffix, 2);
		}

		if (!prefs.contains("Animation_3_Size" + currWidgetIdSuffix)) {
			editor.putInt("Animation_3_Size" + currWidgetIdSuffix, 2);
		}

		if (!prefs.contains("Animation_4_Size" + currWidgetIdSuffix)) {
			editor.putInt("Animation_4_Size" + currWidgetIdSuffix, 1);
		}

		// Default positions index the flipper table of the slot's size: 0 for slot 1, 6 and 7 for
		// the medium slots 2 and 3, and 3 for the small slot 4.
		if (!defaultPositionAlreadySet) {
			if (!prefs.contains("Animation_1_Position" + currWidgetIdSuffix)) {
				editor.putInt("Animation_1_Position" + currWidgetIdSuffix,
						0);
			}
			if (!prefs.contains("Animation_2_Position" + currWidgetIdSuffix)) {
				editor.putInt("Animation_2_Position" + currWidgetIdSuffix, 6);
			}
			if (!prefs.contains("Animation_3_Position" + currWidgetIdSuffix)) {
				editor.putInt("Animation_3_Position" + currWidgetIdSuffix, 7);
			}
			if (!prefs.contains("Animation_4_Position" + currWidgetIdSuffix)) {
				editor.putInt("Animation_4_Position" + currWidgetIdSuffix, 3);
			}
			defaultPositionAlreadySet = true;
		}

		// The default clip is the first letter of the first comma-separated entry in a string
		// resource, turned into a clip index by subtracting 97. Example: a resource of "c,a" gives
		// 'c' - 97 = 2, so clip "c". An empty first entry would make charAt(0) throw.
		if (!prefs.contains("Animation_1_SelectedClip" + currWidgetIdSuffix)) {
			editor.putInt(
					"Animation_1_SelectedClip" + currWidgetIdSuffix,
					(context.getResources()
							.getString(R.string.animationClipsMain).split(","))[0]
							.charAt(0) - 97);
		}

		if (!prefs.contains("Animation_2_SelectedClip" + currWidgetIdSuffix)) {
			editor.putInt("Animation_2_SelectedClip" + currWidgetIdSuffix,
					(context.getResources()
							.getString(R.string.animationClipsSMS).split(","))[0]
							.charAt(0) - 97);
		}

		if (!prefs.contains("Animation_3_SelectedClip" + currWidgetIdSuffix)) {
			editor.putInt(
					"Animation_3_SelectedClip" + currWidgetIdSuffix,
					(context.getResources()
							.getString(R.string.animationClipsMissedCalls)
							.split(","))[0].charAt(0) - 97);
		}

		if (!prefs.contains("Animation_4_SelectedClip" + currWidgetIdSuffix)) {
			editor.putInt(
					"Animation_4_SelectedClip" + currWidgetIdSuffix,
					(context.getResources()
							.getString(R.string.animationClipsMain).split(","))[0]
							.charAt(0) - 97);
		}
		
		
		if (!prefs.contains("Animation_1_SelectedUsage" + currWidgetIdSuffix)) {
			editor.putInt("Animation_1_SelectedUsage" + currWidgetIdSuffix,
					0);

		}
		if (!prefs.contains("Animation_2_SelectedUsage" + currWidgetIdSuffix)) {
			editor.putInt("Animation_2_SelectedUsage" + currWidgetIdSuffix,
					2);
		}
		if (!prefs.contains("Animation_3_SelectedUsage" + currWidgetIdSuffix)) {
			editor.putInt("Animation_3_SelectedUsage" + currWidgetIdSuffix,
					1);
		}
		if (!prefs.contains("Animation_4_SelectedUsage" + currWidgetIdSuffix)) {
			editor.putInt("Animation_4_SelectedUsage" + currWidgetIdSuffix,
					3);
		}
		

		// apply makes the values visible to prefs at once and writes the file in the background,
		// so setAnimations can read them right after this call.
		editor.apply();

	}

	/**
	 * Must be called before initDefaults, cleanAnimations or setAnimations, since those read
	 * prefs, context and the flipper tables filled here.
	 */
	public void init(Context c) {

		context = c;

		// get sharedPreferences for the whole app, not any specific widget
		prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

		initAnimationListResIds(c);

		if ("ONLY_ONE".equalsIgnoreCase(context.getResources().getString(
				R.string.version))) {
			isVersion_ONLY_ONE = true;
		}

		// Each table is indexed by position. The small table holds 20 flippers in 5 rows of 4, the
		// medium table 12 and the large table 6; setOneAnimation and findAnimationViewId clamp
		// positions to the table length.
		onlyOneFlippersIds = new int[1];
		onlyOneFlippersIds[0] = R.id.widget_flipper_only_one;

		allSmallFlippersIds = new int[20];
		allSmallFlippersIds[0] = R.id.widget_flipper_1x1_1_1;
		allSmallFlippersIds[1] = R.id.widget_flipper_1x1_1_2;
		allSmallFlippersIds[2] = R.id.widget_flipper_1x1_1_3;
		allSmallFlippersIds[3] = R.id.widget_flipper_1x1_1_4;
		allSmallFlippersIds[4] = R.id.widget_flipper_1x1_2_1;
		allSmallFlippersIds[5] = R.id.widget_flipper_1x1_2_2;
		allSmallFlippersIds[6] = R.id.widget_flipper_1x1_2_3;
		allSmallFlippersIds[7] = R.id.widget_flipper_1x1_2_4;
		allSmallFlippersIds[8] = R.id.widget_flipper_1x1_3_1;
		allSmallFlippersIds[9] = R.id.widget_flipper_1x1_3_2;
		allSmallFlippersIds[10] = R.id.widget_flipper_1x1_3_3;
		allSmallFlippersIds[11] = R.id.widget_flipper_1x1_3_4;
		allSmallFlippersIds[12] = R.id.widget_flipper_1x1_4_1;
		allSmallFlippersIds[13] = R.id.widget_flipper_1x1_4_2;
		allSmallFlippersIds[14] = R.id.widget_flipper_1x1_4_3;
		allSmallFlippersIds[15] = R.id.widget_flipper_1x1_4_4;
		allSmallFlippersIds[16] = R.id.widget_flipper_1x1_5_1;
		allSmallFlippersIds[17] = R.id.widget_flipper_1x1_5_2;
		allSmallFlippersIds[18] = R.id.widget_flipper_1x1_5_3;
		allSmallFlippersIds[19] = R.id.widget_flipper_1x1_5_4;

		allMediumFlippersIds = new int[12];
		allMediumFlippersIds[0] = R.id.widget_flipper_2x2_1_1_1;
		allMediumFlippersIds[1] = R.id.widget_flipper_2x2_1_1_2;
		allMediumFlippersIds[2] = R.id.widget_flipper_2x2_1_2_1;
		allMediumFlippersIds[3] = R.id.widget_flipper_2x2_1_2_2;
		allMediumFlippersIds[4] = R.id.widget_flipper_2x2_2_1_1;
		allMediumFlippersIds[5] = R.id.widget_flipper_2x2_2_1_2;
		allMediumFlippersIds[6] = R.id.widget_flipper_2x2_2_2_1;
		allMediumFlippersIds[7] = R.id.widget_flipper_2x2_2_2_2;
		allMediumFlippersIds[8] = R.id.widget_flipper_2x2_3_1_1;
		allMediumFlippersIds[9] = R.id.widget_flipper_2x2_3_2_1;
		allMediumFlippersIds[10] = R.id.widget_flipper_2x2_4_1_1;
		allMediumFlippersIds[11] = R.id.widget_flipper_2x2_4_2_1;

		allLargeFlippersIds = new int[6];
		allLargeFlippersIds[0] = R.id.widget_flipper_3x3_1;
		allLargeFlippersIds[1] = R.id.widget_flipper_3x3_2;
		allLargeFlippersIds[2] = R.id.widget_flipper_3x3_3;
		allLargeFlippersIds[3] = R.id.widget_flipper_3x3_4;
		allLargeFlippersIds[4] = R.id.widget_flipper_3x3_5;
		allLargeFlippersIds[5] = R.id.widget_flipper_3x3_6;

		corner_viewId = allSmallFlippersIds[0];
		
		
	}

	int onlyOneFlippersIds[];

	int allSmallFlippersIds[];
	int allMediumFlippersIds[];
	int allLargeFlippersIds[];

	/**
	 * Resets the target before setAnimations: a ViewGroup gets the select_white background, then
	 * all 39 flippers (1 + 20 + 12 + 6) are hidden, made transparent and emptied. Because
	 * addAnimationFrames only appends, skipping this would stack new frames after old ones.
	 */
	public void cleanAnimations(Object rvOrViewGroup) {

		if (rvOrViewGroup instanceof ViewGroup) {
			ViewGroup tmp = (ViewGroup) rvOrViewGroup;
			tmp.setBackgroundResource(R.drawable.select_white);
			
		}

		cleanFlipper(rvOrViewGroup, onlyOneFlippersIds[0]);

		for (int j = 0; j < allSmallFlippersIds.length; j++) {
			cleanFlipper(rvOrViewGroup, allSmallFlippersIds[j]);
		}

		for (int j = 0; j < allMediumFlippersIds.length; j++) {
			cleanFlipper(rvOrViewGroup, allMediumFlippersIds[j]);
		}

		for (int j = 0; j < allLargeFlippersIds.length; j++) {
			cleanFlipper(rvOrViewGroup, allLargeFlippersIds[j]);
		}

	}

	/**
	 * For RemoteViews the steps are queued as actions applied later by the host; for a ViewGroup
	 * they run now, and findViewById must find a ViewFlipper for the id or the cast or call fails.
	 */
	private void cleanFlipper(Object rvOrViewGroup, int rvFlippersId) {
		if (rvOrViewGroup instanceof RemoteViews) {
			RemoteViews rvNew = (RemoteViews) rvOrViewGroup;
			rvNew.setViewVisibility(rvFlippersId, View.INVISIBLE);

			// remove all views since we will re-add them
			rvNew.setInt(rvFlippersId, "setBackgroundColor", Color.TRANSPARENT);
			rvNew.removeAllViews(rvFlippersId);
			
			
			
		} else if (rvOrViewGroup instanceof ViewGroup) {
			ViewGroup vgNew = (ViewGroup) rvOrViewGroup;
			ViewFlipper vfNew = (ViewFlipper) vgNew.findViewById(rvFlippersId);
			vfNew.setBackgroundColor(Color.TRANSPARENT);
			vfNew.setVisibility(View.INVISIBLE);

			// remove all views since we will re-add them
			vfNew.removeAllViews();
			
			
			
		} else {
			Log.i(LOG_TAG, "nema instanceof u cleanFlipper");
		}
		
	}
	
	/**
	 * Draws up to four slots, each with the same sequence: read usage, decide whether to skip,
	 * read clip, size and position, pick the flip interval, draw, then record usage and view id.
	 * Missing Enabled or Animated keys read as true. The clip index must be below
	 * animationFlipInterval.length or the lookup throws.
	 */
	public void setAnimations(Object rvOrViewGroup, int currWidgetId) {

		String currWidgetIdSuffix = "_"
				+ String.valueOf(currWidgetId);
		
		boolean atLeastOneWasSet = false;
		
		boolean doNotShowAnimationWhenUsageNonAlways;
		
		// set animations
		// usage: 1 - missed calls, 2 - new SMS, 3 - alarm clock;
		// alarm usage is animated only while an alarm is shown
		
		int selectedUsage = prefs.getInt("Animation_1_SelectedUsage" + currWidgetIdSuffix, 0);
		// The skip flag only takes effect for RemoteViews, so a ViewGroup target always shows the
		// slot. Example: usage is missed call and showNotificationMissedCall is false, the flag
		// becomes true and the home-screen widget omits slot 1.
		doNotShowAnimationWhenUsageNonAlways =  (selectedUsage == UsageSelectionDialog.ANIMATION_USAGE_MISSED_CALL && !showNotificationMissedCall) || (selectedUsage == UsageSelectionDialog.ANIMATION_USAGE_SMS && !showNotificationSMS);
				
		if ( prefs.getBoolean("Animation_1_Enabled" + currWidgetIdSuffix, true) && !( doNotShowAnimationWhenUsageNonAlways && rvOrViewGroup instanceof RemoteViews ) ) {
			
			int animation_1_selectedClip = prefs.getInt(
					"Animation_1_SelectedClip" + currWidgetIdSuffix, 0);

			int animation_1_size = prefs.getInt(
					"Animation_1_Size" + currWidgetIdSuffix,
					DEFAULT_ANIMATION_1_SIZE);
			int animation_1_position = prefs.getInt(
					"Animation_1_Position" + currWidgetIdSuffix,
					DEFAULT_ANIMATION_1_POSITION);

			int animationFlipInt = animationFlipInterval[prefs.getInt(
					"Animation_1_SelectedClip" + currWidgetIdSuffix, 0)];

			boolean animation_1_isAnimated = prefs.getBoolean(
					"Animation_1_Animated" + currWidgetIdSuffix, true);
			
			animation1_usage = selectedUsage;
			// An alarm slot ignores its Animated setting: it animates only while
			// showNotificationAlarm is true and otherwise shows the still frame.
			if (animation1_usage == UsageSelectionDialog.ANIMATION_USAGE_ALARM) {
				animation_1_isAnimated = showNotificationAlarm;
			}

			setOneAnimation(rvOrViewGroup, animation_1_position,
					animation_1_size, animation_1_selectedClip,
					animationFlipInt, animation_1_isAnimated);
			
			animation1_viewId = findAnimationViewId(animation_1_position, animation_1_size);
	
			atLeastOneWasSet = true;
			
		} 
		
		
		selectedUsage = prefs.getInt("Animation_2_SelectedUsage" + currWidgetIdSuffix, 0);
		doNotShowAnimationWhenUsageNonAlways =  (selectedUsage == UsageSelectionDialog.ANIMATION_USAGE_MISSED_CALL && !showNotificationMissedCall) || (selectedUsage == UsageSelectionDialog.ANIMATION_USAGE_SMS && !showNotificationSMS);
				
		// In the ONLY_ONE version slots 2 to 4 are never drawn, whatever their prefs say.
		if (!isVersion_ONLY_ONE && prefs.getBoolean("Animation_2_Enabled" + currWidgetIdSuffix, true) && !( doNotShowAnimationWhenUsageNonAlways && rvOrViewGroup instanceof RemoteViews ) ) {
		

			int animation_2_selectedClip = prefs.getInt(
					"Animation_2_SelectedClip" + currWidgetIdSuffix, 0);

			int animation_2_size = prefs.getInt(
					"Animation_2_Size" + currWidgetIdSuffix,
					DEFAULT_ANIMATION_2_SIZE);
			int animation_2_position = prefs.getInt(
					"Animation_2_Position" + currWidgetIdSuffix,
					DEFAULT_ANIMATION_2_POSITION);
			
			int animationFlipInt = animationFlipInterval[prefs.getInt(
					"Animation_2_SelectedClip" + currWidgetIdSuffix, 0)];
			
			boolean animation_2_isAnimated = prefs.getBoolean(
					"Animation_2_Animated" + currWidgetIdSuffix, true);
			
			animation2_usage = selectedUsage;
			if (animation2_usage == UsageSelectionDialog.ANIMATION_USAGE_ALARM) {
				animation_2_isAnimated = showNotificationAlarm;
			}
			
			setOneAnimation(rvOrViewGroup, animation_2_position,
					animation_2_size, animation_2_selectedClip,
					animationFlipInt, animation_2_isAnimated);
			
			animation2_viewId = findAnimationViewId(animation_2_position, animation_2_size);
			
			atLeastOneWasSet = true;
		} 
		
		
		selectedUsage = prefs.getInt("Animation_3_SelectedUsage" + currWidgetIdSuffix, 0);
		doNotShowAnimationWhenUsageNonAlways =  (selectedUsage == UsageSelectionDialog.ANIMATION_USAGE_MISSED_CALL && !showNotificationMissedCall) || (selectedUsage == UsageSelectionDialog.ANIMATION_USAGE_SMS && !showNotificationSMS);
		
		if (!isVersion_ONLY_ONE && prefs.getBoolean(
				"Animation_3_Enabled" + currWidgetIdSuffix, true) && !( doNotShowAnimationWhenUsageNonAlways && rvOrViewGroup instanceof RemoteViews ) ) {
			int animation_3_selectedClip = prefs.getInt(
					"Animation_3_SelectedClip" + currWidgetIdSuffix, 0);

			int animation_3_size = prefs.getInt(
					"Animation_3_Size" + currWidgetIdSuffix,
					DEFAULT_ANIMATION_3_SIZE);
			int animation_3_position = prefs.getInt(
					"Animation_3_Position" + currWidgetIdSuffix,
					DEFAULT_ANIMATION_3_POSITION);
			
			int animationFlipInt = animationFlipInterval[prefs.getInt(
					"Animation_3_SelectedClip" + currWidgetIdSuffix, 0)];
			
			boolean animation_3_isAnimated = prefs.getBoolean(
					"Animation_3_Animated" + currWidgetIdSuffix, true);
			
			animation3_usage = selectedUsage;
			if (animation3_usage == UsageSelectionDialog.ANIMATION_USAGE_ALARM) {
				animation_3_isAnimated = showNotificationAlarm;
			}
			
			setOneAnimation(rvOrViewGroup, animation_3_position,
					animation_3_size, animation_3_selectedClip,
					animationFlipInt, animation_3_isAnimated);
			
			animation3_viewId = findAnimationViewId(animation_3_position, animation_3_size);
			
			atLeastOneWasSet = true;
			
		} 

		
		selectedUsage = prefs.getInt("Animation_4_SelectedUsage" + currWidgetIdSuffix, 0);
		doNotShowAnimationWhenUsageNonAlways =  (selectedUsage == UsageSelectionDialog.ANIMATION_USAGE_MISSED_CALL && !showNotificationMissedCall) || (selectedUsage == UsageSelectionDialog.ANIMATION_USAGE_SMS && !showNotificationSMS);
		
		if (!isVersion_ONLY_ONE && prefs.getBoolean(
				"Animation_4_Enabled" + currWidgetIdSuffix, true) && !( doNotShowAnimationWhenUsageNonAlways  && rvOrViewGroup instanceof RemoteViews ) ) {

			int animation_4_selectedClip = prefs.getInt(
					"Animation_4_SelectedClip" + currWidgetIdSuffix, 0);

			int animation_4_size = prefs.getInt(
					"Animation_4_Size" + currWidgetIdSuffix,
					DEFAULT_ANIMATION_4_SIZE);
			int animation_4_position = prefs.getInt(
					"Animation_4_Position" + currWidgetIdSuffix,
					DEFAULT_ANIMATION_4_POSITION);
			
			int animationFlipInt = animationFlipInterval[prefs.getInt(
					"Animation_4_SelectedClip" + currWidgetIdSuffix, 0)];
			
			boolean animation_4_isAnimated = prefs.getBoolean(
					"Animation_4_Animated" + currWidgetIdSuffix, true);
			
			animation4_usage = selectedUsage;
			if (animation4_usage == UsageSelectionDialog.ANIMATION_USAGE_ALARM) {
				animation_4_isAnimated = showNotificationAlarm;
			}
			
			setOneAnimation(rvOrViewGroup, animation_4_position,
					animation_4_size, animation_4_selectedClip,
					animationFlipInt, animation_4_isAnimated);
			
			animation4_viewId = findAnimationViewId(animation_4_position, animation_4_size);
			
			atLeastOneWasSet = true;
		} 
	
		
		// With no slot drawn on a RemoteViews, the first small flipper shows a bg_corner layout;
		// an interval of Integer.MAX_VALUE keeps it from ever flipping away. A ViewGroup target
		// gets no such fallback.
		if (rvOrViewGroup instanceof RemoteViews && !atLeastOneWasSet) {
			RemoteViews rv = (RemoteViews) rvOrViewGroup;
			rv.setInt(allSmallFlippersIds[0], "setFlipInterval", Integer.MAX_VALUE);
			rv.setViewVisibility(allSmallFlippersIds[0], View.VISIBLE);
            // set default background if none set
			rv.addView(allSmallFlippersIds[0], new RemoteViews(context.getPackageName(), R.layout.bg_corner));
		}
		
	}
	
	/**
	 * Repeats setOneAnimation's clamping to report which flipper a slot used. Example: size
	 * MEDIUM, position 15 gives min(15, 11) = 11, so allMediumFlippersIds[11]. Any size other than
	 * 1, 2 or 3, including 0, returns the single full-size flipper.
	 */
	private int findAnimationViewId(int selectedPosition, int selectedSize) {
		int viewId = onlyOneFlippersIds[0];
		// position is clamped the same way as in setOneAnimation
		if (selectedSize ==  ANIMATION_SIZE_SMALL )
			viewId = allSmallFlippersIds[Math.min(selectedPosition, allSmallFlippersIds.length - 1)];
		else if (selectedSize ==  ANIMATION_SIZE_MEDIUM )
			viewId = allMediumFlippersIds[Math.min(selectedPosition, allMediumFlippersIds.length - 1)];
		else if (selectedSize ==  ANIMATION_SIZE_LARGE )
			viewId = allLargeFlippersIds[Math.min(selectedPosition, allLargeFlippersIds.length - 1)];
	
		return viewId;
	}

	/**
	 * Picks the flipper table for the size, clamps the position, sets the flip interval and
	 * visibility, then fills the flipper with frames. Any size outside 0..3 uses the small table.
	 */
	private void setOneAnimation(Object rvOrViewGroup, int selectedPosition,
			int selectedSize, int clipNumber, int flipInterval,
			boolean isAnimated) {

		int[] allFlippersIds = null;

		switch (selectedSize) {
		case ANIMATION_SIZE_ONLY_ONE:
			allFlippersIds = onlyOneFlippersIds;
			break;
		case ANIMATION_SIZE_SMALL:
			allFlippersIds = allSmallFlippersIds;
			break;
		case ANIMATION_SIZE_MEDIUM:
			allFlippersIds = allMediumFlippersIds;
			break;
		case ANIMATION_SIZE_LARGE:
			allFlippersIds = allLargeFlippersIds;
			break;
		default:
			allFlippersIds = allSmallFlippersIds;
			break;
		}

		// adjust for position
		if (selectedPosition > (allFlippersIds.length) - 1) {
			selectedPosition = (allFlippersIds.length) - 1;
		}

		if (rvOrViewGroup instanceof RemoteViews) {
			RemoteViews rvNew = (RemoteViews) rvOrViewGroup;
			rvNew.setInt(allFlippersIds[selectedPosition], "setFlipInterval",
					flipInterval);
			rvNew.setViewVisibility(allFlippersIds[selectedPosition],
					View.VISIBLE);
		} else if (rvOrViewGroup instanceof ViewGroup) {
			ViewGroup vgNew = (ViewGroup) rvOrViewGroup;
			ViewFlipper vfNew = (ViewFlipper) vgNew
					.findViewById(allFlippersIds[selectedPosition]);
			vfNew.setFlipInterval(flipInterval);
			vfNew.setVisibility(View.VISIBLE);
		} else {
			Log.i(LOG_TAG, "nema instanceof u setOneAnimation");
		}
		addAnimationFrames(rvOrViewGroup, allFlippersIds[selectedPosition],
				clipNumber, "layout", isAnimated);
	}

	/**
	 * Adds one child per existing frame drawable of the clip. Example: clipNumber 2 when animated
	 * looks up "c_1" through "c_15"; when not animated only "c_0". Frame numbers with no drawable
	 * are skipped, so shorter clips work, and frames past 15 are never used.
	 */
	private void addAnimationFrames(Object rvOrViewGroup, int flipperId,
			int clipNumber, String resFolder, boolean isAnimated) {

		int imageResId;

		// animated clips use frames "<letter>_1".."<letter>_15",
		// a still clip uses only frame "<letter>_0"
		int startFrameNumber = 0;
		int maxNumberOfAnimationImages;
		if (isAnimated) {
			maxNumberOfAnimationImages = 15;
			startFrameNumber = 1;
		} else {
			maxNumberOfAnimationImages = 1;
		}

		LayoutInflater li = LayoutInflater.from(context);

		for (int i = 0; i < maxNumberOfAnimationImages; i++) {
			imageResId = context.getResources().getIdentifier(
					String.valueOf(Character.toChars(clipNumber + 97)) + "_"
							+ (i + startFrameNumber), "drawable",
					context.getPackageName());

			// getIdentifier returns 0 when no drawable has that name, so missing frames add
			// nothing.
			if (imageResId > 0) {

				if (rvOrViewGroup instanceof RemoteViews) {
					RemoteViews rvNew = (RemoteViews) rvOrViewGroup;
					// Create a new RemoteViews for the flipper's child
					RemoteViews subView = new RemoteViews(
							context.getPackageName(),
							R.layout.anim_a_1);
					subView.setImageViewResource(R.id.iv_a_1, imageResId);
					rvNew.addView(flipperId, subView);
				} else if (rvOrViewGroup instanceof ViewGroup) {
					// inflate a new ImageView for the frame and add it to
					// the flipper

					ViewGroup vgNew = (ViewGroup) rvOrViewGroup;
					ViewFlipper vfNew = ((ViewFlipper) vgNew
							.findViewById(flipperId));

					ImageView newView;
					// Inflated without a parent and cast straight to ImageView, so the root of
					// anim_a_1 must be an ImageView; addView then attaches it to the flipper.
					newView = (ImageView) li.inflate(R.layout.anim_a_1, null);
					newView.setImageResource(imageResId);
					vfNew.addView(newView);
				} else {
					Log.i(LOG_TAG, "nema instanceof u addAnimationFrames");
				}
			}
		}
	}

	/**
	 * Resizes to a height given in dp while keeping the aspect ratio, scaling up as well as down.
	 * Example: density 2.0 and newHeight 50 give h = 100; a 300x150 bitmap then gets w = 100 * 300
	 * / 150 = 200. Both sizes are truncated to int.
	 */
	public static Bitmap scaleDownBitmap(Bitmap bitmap, int newHeight,
			Context context) {

		final float densityMultiplier = context.getResources()
				.getDisplayMetrics().density;

		int h = (int) (newHeight * densityMultiplier);
		int w = (int) (h * bitmap.getWidth() / ((double) bitmap.getHeight()));

		bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);

		return bitmap;
	}

}
