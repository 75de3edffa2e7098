/*
 * A Fragment that only inflates the layout resource named by its layoutId field; the static
 * constants are the explanation layouts that the pager adapter assigns to its instances.
 */
package com.cydaren.livewidget;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Explanation extends Fragment {
    View rootView;
    /**
     * Must be set before onCreateView runs, because inflation reads it directly; the adapter sets
     * it right after construction.
     */
    public int layoutId;

    public static final int samsungLayoutId = R.layout.fragment_exp_samsung;
    public static final int htcLayoutId = R.layout.fragment_exp_htc;
    public static final int sonyLayoutId = R.layout.fragment_exp_sony;
    public static final int huaweiLayoutId = R.layout.fragment_exp_huawei;
    public static final int android23LayoutId = R.layout.fragment_exp_android_2_3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(layoutId, container, false);
        return rootView;
    }
}
