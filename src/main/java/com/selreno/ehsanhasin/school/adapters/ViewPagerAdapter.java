/*
 * Backs a ViewPager with fragments and their tab titles, both added through addFragment before the
 * pager shows them. The two lists always grow together, so one position indexes both. The
 * behaviour flag passed to the superclass means only the fragment at the current position reaches
 * the resumed state.
 */
package com.selreno.ehsanhasin.school.adapters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a list of fragments added with their tab titles, in tab order.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragmentList = new ArrayList<>();
    private final List<String> titleList = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * Call once per tab, in tab order; the position of a tab is the number of calls made before
     * it.
     */
    public void addFragment(Fragment fragment, String title) {
        fragmentList.add(fragment);
        titleList.add(title);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Positions at or past getCount throw IndexOutOfBoundsException, the same as getItem.
        return titleList.get(position);
    }
}
