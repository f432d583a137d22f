/*
 * Serves a list of BaseFragment pages to a ViewPager2 and returns the stored fragment object for
 * each position instead of building a new one. Unlike FragmentAdapter, this class keeps a null
 * list as it is, so the list passed in must not be null.
 */
package com.velnevia.pic.edit.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.velnevia.pic.edit.base.BaseFragment;

import java.util.ArrayList;

public class FragmentAdapter2 extends FragmentStateAdapter {
    private ArrayList<BaseFragment> fragments;

    protected FragmentAdapter2(@NonNull Fragment fragment, ArrayList<BaseFragment> fragments) {
        // The pages are hosted by the given fragment, its child manager and lifecycle.
        super(fragment);
        this.fragments = fragments;
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // The same instance from the list is returned each time this position is requested.
        return fragments.get(position);
    }
}
