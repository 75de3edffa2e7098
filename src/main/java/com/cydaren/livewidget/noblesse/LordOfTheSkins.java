package com.cydaren.livewidget.noblesse;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps which skins are unlocked, one skin per clip ("a", "b", ... while drawable "<letter>_1"
 * exists). Skin 0 is always unlocked; the others start locked and stay unlocked once unlocked.
 */
public class LordOfTheSkins {
	static final String SKIN_UNLOCKED = "skin_unlocked_";

	private static LordOfTheSkins instance;

	Context context;
	SharedPreferences prefs;
	int numOfSkins;
	/**
	 * This stays -1 until setOrderNumOfSkinToUnlock is called.
	 */
	int orderNumOfSkinToUnlock = -1;

	/**
	 * One instance per application; a new application (as in a new process) gets a new one.
	 */
	public static LordOfTheSkins getInstance(Context context) {
		// A different application context replaces the cached instance, so a new process never
		// reuses an old one.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new LordOfTheSkins(context.getApplicationContext());
		}
		return instance;
	}

	private LordOfTheSkins(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		// This counts a_1, b_1, and so on up to the first missing letter. With a_1 to d_1 present
		// there are 4 skins.
		while (context.getResources().getIdentifier(String.valueOf((char) ('a' + numOfSkins)) + "_1", "drawable",
				context.getPackageName()) > 0) {
			numOfSkins++;
		}
	}

	public boolean isUnlocked(int orderNum) {
		return orderNum == 0 || prefs.getBoolean(SKIN_UNLOCKED + orderNum, false);
	}

	public void setOrderNumOfSkinToUnlock(int orderNum) {
		orderNumOfSkinToUnlock = orderNum;
	}

	public void unlockSkin() {
		// apply writes in the background, while reads through these prefs see the value at once.
		prefs.edit().putBoolean(SKIN_UNLOCKED + orderNumOfSkinToUnlock, true).apply();
	}

	/**
	 * The lowest locked skin, or -1 when every skin is unlocked.
	 */
	public int findNextOrderNumOfSkinToUnlock() {
		for (int i = 0; i < numOfSkins; i++) {
			if (!isUnlocked(i)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isThereAnyLockedSkin() {
		return findNextOrderNumOfSkinToUnlock() != -1;
	}
}
