/*
 * A two-page adapter for the single-settings layout: page 0 holds one animation settings fragment
 * and page 1 holds help. Both fragments are created in the constructor and returned as the same
 * instances each time. Titles reuse the first-animation and help strings, upper-cased in the
 * default locale.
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
public class SectionsPagerAdapterFor_ONLY_ONE extends FragmentPagerAdapter {    
	
	Context mContext;
	static final int NUM_OF_TABS = 2;	
	/**
	 * Tab numbers 0 and 1 must stay within NUM_OF_TABS, since the switches below use them
	 * directly.
	 */
	static final int SETTINGS_TAB_NUM = 0;	
	static final int HELP_TAB_NUM = 1;    
    
    public AnimationOneFragment firstAnimationFragment;    
    public HelpFragment helpFragment;
    
    public SectionsPagerAdapterFor_ONLY_ONE(FragmentManager fm, Context context, int currWidgetId) {
        super(fm);
        mContext = context;
        // SETTINGS_TAB_NUM, which is 0, is passed as the animation index, so this page works on
        // the same index as the first animation tab.
        firstAnimationFragment = AnimationOneFragment.newInstance(SETTINGS_TAB_NUM, currWidgetId);         
        helpFragment = new HelpFragment();
    }
    
    @Override
    public Fragment getItem(int position) {        
        switch(position)
        {
			case SETTINGS_TAB_NUM:
				return firstAnimationFragment;			
			case HELP_TAB_NUM:
				return helpFragment;
			// Any position other than 0 or 1 returns null.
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
        
        Locale l = Locale.getDefault();
        switch (position) {
			case SETTINGS_TAB_NUM:
				// Shares the first animation tab's title string.
				return mContext.getString(R.string.title_section_animation_1).toUpperCase(l);	       
	        case HELP_TAB_NUM:
	        	return mContext.getString(R.string.title_section_help).toUpperCase(l);
        }
        return null;
    }

}
