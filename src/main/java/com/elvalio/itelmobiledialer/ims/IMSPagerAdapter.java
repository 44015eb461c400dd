/*
 * Pages the messaging screen as 3 tabs. getItem builds a new fragment for each position: 0 is
 * history, 1 friends and 2 status.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class IMSPagerAdapter extends FragmentPagerAdapter {

    private Context context;
    
    public IMSPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        // This blank Fragment is returned only for a position outside 0–2, and getCount never asks
        // for one.
        Fragment fragment = new Fragment();
        switch (position) {
        case 0:
            fragment = IMSHistoryFragment.newInstance(context);
            break;
        case 1:
            fragment = IMSFriendsFragment.newInstance(context);
            break;
        case 2:
            fragment = IMSStatusFragment.newInstance(context);
            break;
        }
        return fragment;
    }

}
