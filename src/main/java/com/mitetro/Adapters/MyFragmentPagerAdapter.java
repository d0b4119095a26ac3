/*
 * Holds the fragments of a five-step garage form for a ViewPager with an icon tab indicator; the
 * page count is the number of fragments added. Fragments are added or removed through addFragment
 * and removeFragment, and the titles come from string resources read once when the class loads,
 * through the application context. Pages beyond the five titles reuse them in a cycle.
 */
package com.mitetro.Adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.mitetro.ApplicationFleck;
import com.mitetro.R;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

public class MyFragmentPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter{


	FragmentManager mFragmentManager;
	/**
	 * Static, so the application context is fetched when the class is first loaded and must
	 * already be available then.
	 */
	private static Context c = ApplicationFleck.context();


	/**
	 * Resolved once at class load, so titles keep the language in effect at that moment.
	 */
	private final static String[] CONTENT = new String[] { c.getString(R.string.garage_step1), c.getString(R.string.garage_step2), c.getString(R.string.garage_step3), c.getString(R.string.garage_step4), c.getString(R.string.garage_step5) };
	private final static int[] ICONS = new int[] { R.drawable.icon_amenities, R.drawable.icon_amenities, R.drawable.icon_amenities, R.drawable.icon_amenities, R.drawable.icon_amenities };

	ArrayList<Fragment> fragments;

	public MyFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
		mFragmentManager = fm;
		fragments = new ArrayList<Fragment>();
		
	}
	
    public void addFragment(Fragment fragment){

    	fragments.add(fragment);
    }
    public void addFragment(int position, Fragment fragment) {

        try {

	    	// A position beyond the current size throws IndexOutOfBoundsException, which is
	    	// caught, so the list stays unchanged.
	    	fragments.add(position, fragment);

        } catch (IndexOutOfBoundsException ex) {}
    }

    public void removeFragment(int position) {

        try {
	    	// An out-of-range position is caught the same way and removes nothing.
	    	fragments.remove(position);

        } catch (IndexOutOfBoundsException ex) {}
    }

	@Override
	public Fragment getItem(int arg0) {
		return fragments.get(arg0);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The modulo wraps positions past the last title: position 6 gives CONTENT[1],
		// upper-cased.
		return CONTENT[position % CONTENT.length].toUpperCase();
	}

	@Override
	public int getIconResId(int position) {
		// No wrapping here; ICONS holds five entries, one per step.
		return ICONS[position];
	}


}
