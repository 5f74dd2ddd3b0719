/*
 * Builds pager pages from a list of fragment classes and their argument bundles, added in order
 * through chainable addPage calls. getItem creates the fragment for a position by reflection and
 * remembers it only weakly by position. A live instance is reused, and one that has been garbage
 * collected is created again with the same arguments. indexOf finds a page's position by its
 * class.
 */
package com.evdavex.smugchat.ui.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class SmugPagerAdapter
        extends FragmentStatePagerAdapter {
    /**
     * Page order is insertion order, and getCount is its size.
     */
    private final LinkedList<FragmentInfo> fragmentClasses =
            new LinkedList<FragmentInfo>();
    /**
     * Weak references, so this map alone does not keep fragments alive.
     */
    private final SparseArray<WeakReference<Fragment>> instantiatedFragments =
            new SparseArray<WeakReference<Fragment>>();

    public SmugPagerAdapter(final FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(final int i) {
        Fragment frag = null;
        // Reuses a fragment only while its reference still holds one.
        WeakReference<Fragment> fragRef = instantiatedFragments.get(i, null);
        if (fragRef != null && fragRef.get() != null) {
            frag = fragRef.get();
        } else {
            try {
                FragmentInfo info = fragmentClasses.get(i);
                // newInstance needs an accessible no-argument constructor; either checked failure
                // prints a stack trace and leaves frag null, while a position past the end throws
                // from fragmentClasses.get.
                Object fragObj = info.fragClass.newInstance();
                if (fragObj != null && (fragObj instanceof Fragment)) {
                    Fragment newFrag = (Fragment) fragObj;
                    newFrag.setArguments(info.args);
                    instantiatedFragments.put(i, new WeakReference<Fragment>(newFrag));
                    frag = newFrag;
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        }
        return frag;
    }

    @Override
    public int getCount() {
        return fragmentClasses.size();
    }

    public SmugPagerAdapter addPage(final Class frag, final Bundle args) {
        fragmentClasses.add(new FragmentInfo(frag, args));
        return this;
    }

    public SmugPagerAdapter addPage(final Class frag) {
        // A page added without arguments gets an empty Bundle.
        return this.addPage(frag, new Bundle());
    }

    /**
     * Classes must match exactly, so a subclass does not match; with duplicates the first position
     * wins, and -1 means no match.
     */
    public int indexOf(final Class frag) {
        int index = 0;
        for (FragmentInfo info : fragmentClasses) {
            if (info.fragClass.equals(frag)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    private static class FragmentInfo {
        final Class fragClass;
        final Bundle args;

        FragmentInfo(final Class classOf, final Bundle argsOf) {
            fragClass = classOf;
            args = argsOf;
        }
    }


}
