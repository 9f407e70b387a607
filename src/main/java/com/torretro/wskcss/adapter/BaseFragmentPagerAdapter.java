/*
 * PagerAdapter for framework fragments. instantiateItem and destroyItem queue attach, add and
 * detach on one shared transaction, and finishUpdate commits it and runs it at once. Each fragment
 * is found again by a tag built from the container id and the position, so a page that was
 * detached is attached again rather than rebuilt.
 */
package com.torretro.wskcss.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ViewPager adapter whose pages are framework fragments, made by getItem. A page that leaves
 * the pager is detached and attached again when it comes back.
 */
public abstract class BaseFragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    /**
     * Open only between the first instantiateItem or destroyItem of an update and the following
     * finishUpdate; null at all other times.
     */
    private FragmentTransaction transaction;

    public BaseFragmentPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // For example, container id 5 and position 2 give "android:switcher:5:2". Reuse depends on
        // positions staying stable, and getItem runs only when no fragment has the tag yet.
        String tag = "android:switcher:" + container.getId() + ":" + position;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = getItem(position);
            transaction.add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // Detaching keeps the fragment in the manager and only removes its view, so the tag lookup
        // finds it later.
        transaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // commitAllowingStateLoss does not throw after the state is saved.
            // executePendingTransactions creates the views at once, before isViewFromObject
            // compares them.
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches a page by its fragment's view. A fragment whose view is not yet created matches
        // nothing.
        return ((Fragment) object).getView() == view;
    }
}
