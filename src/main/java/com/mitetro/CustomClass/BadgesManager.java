/*
 * Keeps the toolbar's navigation button and the navigation drawer in step with badge data. Lists
 * from Badge.getAll() or from a BadgesReceivedEvent on the default EventBus both go to the drawer
 * fragment. initMenuBadge snapshots the button and registers for events; showMenuBadge paints a
 * red dot over the button and hideMenuBadge restores the snapshot, so initMenuBadge must run
 * first.
 */
package com.mitetro.CustomClass;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;

import com.mitetro.Activities.BadgesPullService;
import com.mitetro.Beans.Badge;
import com.mitetro.Fragments.NavigationDrawerFragment;
import com.mitetro.Utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.List;

public class BadgesManager extends EventBus {

    private Activity activity;
    private Bitmap menuIcon;
    private Toolbar toolbar;
    private NavigationDrawerFragment navigationDrawerFragment;

    public BadgesManager(Activity activity, Toolbar t, NavigationDrawerFragment n) {
        this.activity = activity;
        this.toolbar = t;
        this.navigationDrawerFragment = n;
    }

    /**
     * Starts BadgesPullService with the stored activity; the static overload does the same for any
     * activity without needing a manager instance.
     */
    public void getAllBadges() {
        Intent mBadgesServiceIntent = new Intent(activity, BadgesPullService.class);
        activity.startService(mBadgesServiceIntent);
    }

    public static void getAllBadges(Activity a) {
        Intent mBadgesServiceIntent = new Intent(a, BadgesPullService.class);
        a.startService(mBadgesServiceIntent);
    }

    public void readAllBadges() {
        Utils.log("Read Badges Executed!!!!");
        parseBadges(Badge.getAll());
    }

    /**
     * greenrobot EventBus calls onEventMainThread on the main thread for each delivered
     * BadgesReceivedEvent, so the drawer can touch its views from here.
     */
    public void onEventMainThread(BadgesReceivedEvent event) {
        Utils.log("Event Badges Executed!!!!");
        parseBadges(event.getBadges());
    }

    public void initMenuBadge() {
        ImageButton home = getNavButtonView();
        if (home != null) {
            try {
                // Bitmap.createBitmap throws when the button is 0 by 0, as it is before layout;
                // the exception is printed and menuIcon keeps its previous value.
                menuIcon = Bitmap.createBitmap(home.getWidth(), home.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(menuIcon);
                home.draw(c);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Utils.log("Badges Menu Init: " + home.toString());
        } else {
            Utils.log("Badges Menu Init: null");
        }

        // registerSticky also delivers the last sticky BadgesReceivedEvent at once, so badges
        // posted before registration still arrive. It registers on the default bus, not on this
        // instance.
        EventBus.getDefault().registerSticky(this);
    }

    public void toggleMenuBadge(boolean show) {
        if (show)
            showMenuBadge();
        else
            hideMenuBadge();
    }

    public void showMenuBadge() {
        ImageButton home = getNavButtonView();
        if (home != null) {
            try {
                Bitmap bmp = Bitmap.createBitmap(home.getWidth(), home.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bmp);
                home.draw(c);

                Paint p = new Paint();
                p.setColor(Color.RED);
                p.setAntiAlias(true);
                // The dot's centre uses integer division, so a 48 by 48 px button gives (32, 16),
                // two thirds across and one third down; the radius comes from
                // Utils.DpToPixel(5.5f, ...).
                c.drawCircle(home.getWidth() * 2 / 3, home.getHeight() / 3,
                        Utils.DpToPixel(5.5f, activity.getApplication()), p);
                home.setImageBitmap(bmp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Utils.log("Home show: " + home.toString());
        } else {
            Utils.log("Home show: null");
        }
    }

    public void hideMenuBadge() {
        ImageButton home = getNavButtonView();
        if (home != null) {
            try {
                // Puts back the bitmap saved by initMenuBadge; if that snapshot was never taken,
                // menuIcon is still null.
                home.setImageBitmap(menuIcon);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Utils.log("Home hide: " + home.toString());
        } else {
            Utils.log("Home hide: null");
        }
    }

    /**
     * Any exception from the fragment, including the NullPointerException from a null
     * navigationDrawerFragment, is discarded, and that call's badges are dropped.
     */
    private void parseBadges(List<Badge> badges) {
        try {
            navigationDrawerFragment.parseBadges(badges);
        } catch (Exception e) {
        }

    }

    /**
     * Returns the first ImageButton child of the toolbar, taken as the navigation button, or null
     * when the toolbar is null or has no such child.
     */
    private ImageButton getNavButtonView() {
        try {
            if (toolbar != null) {
                for (int i = 0; i < toolbar.getChildCount(); i++) {
                    if (toolbar.getChildAt(i) instanceof ImageButton) {
                        return (ImageButton) toolbar.getChildAt(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static class BadgesReceivedEvent {
        private List<Badge> badges;

        public BadgesReceivedEvent(List<Badge> badges) {
            this.badges = badges;
        }

        public List<Badge> getBadges() {
            return this.badges;
        }
    }
}
