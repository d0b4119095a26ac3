package com.mitetro.Fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mitetro.Adapters.MenuItemAdapter;
import com.mitetro.Beans.Badge;
import com.mitetro.R;
import com.mitetro.SQLite.DatabaseHandler;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;

import java.util.List;

/**
 * The side menu of the screens that have one. It lists the sections MenuUtils opens (the logged
 * out or the logged in set, depending on whether a TOKEN is stored) with a count badge on the
 * rows that have news: renter reservations, owner reservations and new messages. The host must
 * implement NavigationDrawerCallbacks; a tapped row goes to onNavigationDrawerItemSelected.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Rows of the logged-in menu (see MenuUtils) that carry a badge.
     */
    private static final int ROW_MY_RESERVATIONS = 2;
    private static final int ROW_MY_SPACES = 3;
    private static final int ROW_MESSAGES = 4;

    /**
     * Until the user has opened the drawer once, it is shown open when a screen starts.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    public interface NavigationDrawerCallbacks {
        /**
         * Called when a row of the menu is tapped, with its position.
         */
        void onNavigationDrawerItemSelected(int position);

        /**
         * Shows (true) or hides the dot on the toolbar's menu button.
         */
        void toggleMenuBadge(boolean visible);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private ListView mDrawerListView;
    private MenuItemAdapter adapter;
    private AppPreferences appPreferences;
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    /**
     * Badge texts by row ("" for none), rebuilt by parseBadges.
     */
    private String[] menu;
    private String[] menuBadges;
    /**
     * Whether the host shows the dot on its menu button; it starts without one.
     */
    private boolean menuBadgeShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appPreferences = new AppPreferences(getActivity());
        mUserLearnedDrawer = appPreferences.getBoolean(PREF_USER_LEARNED_DRAWER);
        mFromSavedInstanceState = savedInstanceState != null;
        // Lets the home button reach onOptionsItemSelected below, where the toggle opens the
        // drawer.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView = (ListView) v.findViewById(R.id.drawer_list);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        buildMenu();
        adapter = new MenuItemAdapter(getActivity(), menu, menuBadges, getUserProfile());
        mDrawerListView.setAdapter(adapter);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Sets up the drawer on the activity's support action bar (set before with
     * setSupportActionBar).
     *
     * @param fragmentId   the id of this fragment in the activity's layout
     * @param drawerLayout the DrawerLayout holding it
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        setUpToolBar(fragmentId, drawerLayout, ((AppCompatActivity) getActivity()).getSupportActionBar());
    }

    /**
     * Same as setUp, on the given action bar.
     */
    public void setUpToolBar(int fragmentId, DrawerLayout drawerLayout, ActionBar actionBar) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded())
                    return;
                // The counts may have changed while the drawer was closed.
                updateMenu();
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    appPreferences.setBoolean(PREF_USER_LEARNED_DRAWER, true);
                }
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        if (!mUserLearnedDrawer && !mFromSavedInstanceState && mFragmentContainerView != null) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mFragmentContainerView != null
                && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Closes the drawer, then hands the position to the host.
     */
    private void selectItem(int position) {
        if (mDrawerLayout != null && mFragmentContainerView != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        } else if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Rebuilds the menu for the current session and re-reads the stored badges.
     */
    public void updateMenu() {
        parseBadges(Badge.getAll());
    }

    /**
     * Counts the badges per section (RENTER_RESERVATION on my reservations, OWNER_RESERVATION on
     * my spaces) and the new message threads, shows them on the menu and tells the host when the
     * toolbar dot must show or hide. Without a session the menu has no badges.
     */
    public void parseBadges(List<Badge> badges) {
        buildMenu();
        int total = 0;
        if (appPreferences.isLogged()) {
            int renter = 0;
            int owner = 0;
            if (badges != null) {
                for (Badge badge : badges) {
                    if ("RENTER_RESERVATION".equals(badge.getBtype()))
                        renter++;
                    else if ("OWNER_RESERVATION".equals(badge.getBtype()))
                        owner++;
                }
            }
            int messages = new DatabaseHandler(getActivity()).rowCountNewMessageHeader();
            menuBadges[ROW_MY_RESERVATIONS] = renter > 0 ? String.valueOf(renter) : "";
            menuBadges[ROW_MY_SPACES] = owner > 0 ? String.valueOf(owner) : "";
            menuBadges[ROW_MESSAGES] = messages > 0 ? String.valueOf(messages) : "";
            total = renter + owner + messages;
        }
        Utils.log("NavigationDrawerFragment badges: " + total);
        if (adapter != null) {
            adapter.setData(menu, menuBadges, getUserProfile());
            adapter.notifyDataSetChanged();
        }
        // The host is only told when the dot must appear or go.
        if (mCallbacks != null && (total > 0) != menuBadgeShown) {
            menuBadgeShown = total > 0;
            mCallbacks.toggleMenuBadge(menuBadgeShown);
        }
    }

    /**
     * The logged-in or logged-out section labels, in MenuUtils' order, with no badges.
     */
    private void buildMenu() {
        if (appPreferences.isLogged())
            menu = getResources().getStringArray(R.array.drawer_menu_logged);
        else
            menu = getResources().getStringArray(R.array.drawer_menu_not_logged);
        menuBadges = new String[menu.length];
        for (int i = 0; i < menuBadges.length; i++)
            menuBadges[i] = "";
    }

    /**
     * MenuItemAdapter shows the logged-in icons only for a non-empty profile, so a session always
     * passes one.
     */
    private String getUserProfile() {
        String profile = appPreferences.getString("ACCOUNT_PROFILE", "");
        if (appPreferences.isLogged() && (profile == null || profile.equals("")))
            profile = "PROFILE_RENTER";
        return appPreferences.isLogged() ? profile : "";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }
}
