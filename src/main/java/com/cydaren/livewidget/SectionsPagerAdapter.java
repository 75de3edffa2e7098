/*
 * Serves five fixed pages: three animation settings pages, one size and position page, and one
 * help page. All fragments are created once in the constructor, each given the current widget id,
 * and getItem hands back those same instances. Page titles come from string resources, upper-cased
 * in the default locale.
 */
package com.cydaren.livewidget;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;

import com.cydaren.livewidget.fragments.HelpFragment;

import java.util.Locale;

/**
 * A {@link android.support.v13.app.FragmentPagerAdapter} that returns a fragment corresponding to one of the primary sections of the app.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {    
	
	Context mContext;
	static final int NUM_OF_TABS = 5;	
	/**
	 * These tab numbers must be distinct values from 0 to NUM_OF_TABS - 1, since getItem and
	 * getPageTitle switch on them. The animation numbers are also passed to newInstance as each
	 * fragment's index.
	 */
	static final int ANIMATION_1_TAB_NUM = 0;
	static final int ANIMATION_2_TAB_NUM = 1;
	static final int ANIMATION_3_TAB_NUM = 2;
	static final int SIZE_AND_POSITION_TAB_NUM = 3;
	static final int HELP_TAB_NUM = 4;    
    
    /**
     * Public so the owner can reach the live fragment for a tab directly.
     */
    public AnimationOneFragment firstAnimationFragment;
    public AnimationOneFragment secondAnimationFragment;
    public AnimationOneFragment thirdAnimationFragment;
    public SizeAndPositionFragment sizeAndPositionFragment;
    public HelpFragment helpFragment;
    
    /**
     * Fragments built here are tied to currWidgetId, so a different widget needs a new adapter.
     */
    public SectionsPagerAdapter(FragmentManager fm, Context context, int currWidgetId) {
        super(fm);
        mContext = context;
        firstAnimationFragment = AnimationOneFragment.newInstance(ANIMATION_1_TAB_NUM, currWidgetId);
        secondAnimationFragment = AnimationOneFragment.newInstance(ANIMATION_2_TAB_NUM, currWidgetId);
        thirdAnimationFragment = AnimationOneFragment.newInstance(ANIMATION_3_TAB_NUM, currWidgetId);
        sizeAndPositionFragment = SizeAndPositionFragment.newInstance(currWidgetId);
        helpFragment = new HelpFragment();
    }
    
    @Override
    public Fragment getItem(int position) {        
        // Positions outside the five tab numbers return null.
        switch(position)
        {
			case ANIMATION_1_TAB_NUM:
				return firstAnimationFragment;
			case ANIMATION_2_TAB_NUM:
				return secondAnimationFragment;
			case ANIMATION_3_TAB_NUM:
				return thirdAnimationFragment;
			case SIZE_AND_POSITION_TAB_NUM:
				return sizeAndPositionFragment;
			case HELP_TAB_NUM:
				return helpFragment;
			default:
				return null;
        }               
    }
    
    @Override
    public int getCount() {
        // total pages(tabs)
        return NUM_OF_TABS;
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
        
        // Upper-casing uses the device's default locale, so letters with locale-specific case
        // rules follow the user's language.
        Locale l = Locale.getDefault();
        switch (position) {
			case ANIMATION_1_TAB_NUM:
				return mContext.getString(R.string.title_section_animation_1).toUpperCase(l);
	        case ANIMATION_2_TAB_NUM:
	            return mContext.getString(R.string.title_section_animation_2).toUpperCase(l);
	        case ANIMATION_3_TAB_NUM:
	            return mContext.getString(R.string.title_section_animation_3).toUpperCase(l);
	        case SIZE_AND_POSITION_TAB_NUM:
	            return mContext.getString(R.string.title_section_size_and_position).toUpperCase(l);
	        case HELP_TAB_NUM:
	        	return mContext.getString(R.string.title_section_help).toUpperCase(l);
        }
        return null;
    }

}
