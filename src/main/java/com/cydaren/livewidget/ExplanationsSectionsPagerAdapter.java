/*
 * Serves five fixed explanation pages to the ViewPager. The constructor builds one Explanation per
 * tab up front and sets its layout id, getItem returns those same instances by position, and
 * getPageTitle maps the same positions to string resources. The TAB_POSITION_* constants are
 * shared with ExplanationActivity, which uses them to pick the starting tab.
 */
package com.cydaren.livewidget;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;

/**
 * A FragmentPagerAdapter that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class ExplanationsSectionsPagerAdapter extends FragmentPagerAdapter {
    public static final int TAB_POSITION_SAMSUNG = 0;
    public static final int TAB_POSITION_HTC = 1;
    public static final int TAB_POSITION_SONY = 2;
    public static final int TAB_POSITION_HUAWEI = 3;
    public static final int TAB_POSITION_ANDROID_2_3 = 4;

    /**
     * These are public so ExplanationActivity can null them when leaving, and getItem returns
     * these exact objects rather than new fragments.
     */
    public Explanation samsungExplanation;
    public Explanation htcExplanation;
    public Explanation sonyExplanation;
    public Explanation huaweiExplanation;
    public Explanation android23Explanation;

    /**
     * Must equal the number of positions the switches cover, because the pager asks only for
     * positions 0 to NUM_OF_TABS minus 1.
     */
    final static int NUM_OF_TABS = 5;
    Context mContext;

    public ExplanationsSectionsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;

        // Each layoutId is set right after construction, so the fragment knows what to inflate
        // once the pager attaches it.
        samsungExplanation = new Explanation();
        samsungExplanation.layoutId = Explanation.samsungLayoutId;

        htcExplanation = new Explanation();
        htcExplanation.layoutId = Explanation.htcLayoutId;

        sonyExplanation = new Explanation();
        sonyExplanation.layoutId = Explanation.sonyLayoutId;

        huaweiExplanation = new Explanation();
        huaweiExplanation.layoutId = Explanation.huaweiLayoutId;

        android23Explanation = new Explanation();
        android23Explanation.layoutId = Explanation.android23LayoutId;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        Fragment fragment = null;
        // FragmentPagerAdapter calls this only when it has no fragment for that page yet. Any
        // position outside 0 to 4 falls to default and yields null.
        switch (position) {
            case TAB_POSITION_SAMSUNG:
                fragment = samsungExplanation;
                break;
            case TAB_POSITION_HTC:
                fragment = htcExplanation;
                break;
            case TAB_POSITION_SONY:
                fragment = sonyExplanation;
                break;
            case TAB_POSITION_HUAWEI:
                fragment = huaweiExplanation;
                break;
            case TAB_POSITION_ANDROID_2_3:
                fragment = android23Explanation;
                break;
            default:
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return NUM_OF_TABS;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String retval = null;

        // Titles follow the same position order as getItem, so position 3 shows
        // title_expanation_4, and an unknown position gives a null title.
        switch (position) {
            case TAB_POSITION_SAMSUNG:
                retval = mContext.getString(R.string.title_expanation_1);
                break;
            case TAB_POSITION_HTC:
                retval = mContext.getString(R.string.title_expanation_2);
                break;
            case TAB_POSITION_SONY:
                retval = mContext.getString(R.string.title_expanation_3);
                break;
            case TAB_POSITION_HUAWEI:
                retval = mContext.getString(R.string.title_expanation_4);
                break;
            case TAB_POSITION_ANDROID_2_3:
                retval = mContext.getString(R.string.title_expanation_5);
                break;
            default:
                break;
        }

        return retval;
    }
}
