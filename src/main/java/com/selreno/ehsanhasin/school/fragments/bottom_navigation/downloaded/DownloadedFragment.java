package com.selreno.ehsanhasin.school.fragments.bottom_navigation.downloaded;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.adapters.ViewPagerAdapter;
import com.selreno.ehsanhasin.school.fragments.bottom_navigation.downloaded.tab_layout.AllDownloadedSubjectsFragment;
import com.selreno.ehsanhasin.school.fragments.bottom_navigation.downloaded.tab_layout.FavoritesFragment;
import com.google.android.material.tabs.TabLayout;

/**
 * Hosts two tabs, all downloaded subjects and favorites, switched with a ViewPager.
 */
public class DownloadedFragment extends Fragment {
    View rootView;
    TabLayout tabLayout;
    ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.downloaded_layout, container, false);
        // Uses the child fragment manager, so the tab fragments belong to this fragment and go
        // with it.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        // The order of addFragment calls sets the tab order; the titles given here become the tab
        // labels.
        adapter.addFragment(new AllDownloadedSubjectsFragment(), getResources().getString(R.string.bottom_nav_all_subjects));
        adapter.addFragment(new FavoritesFragment(), getResources().getString(R.string.favorites));
        viewPager = rootView.findViewById(R.id.viewPager_id);
        viewPager.setAdapter(adapter);

        tabLayout = rootView.findViewById(R.id.tabLayout_id);
        // Must follow setAdapter so the tabs can be built from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }

    /**
     * The storage permission answer that the main activity hands on is handed on again to the tab
     * fragments, which belong to this fragment's child manager.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
