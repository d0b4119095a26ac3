/*
 * Builds the rows of the side menu list from two parallel string arrays, one for labels and one
 * for badge texts, and picks each row's icon by position from an icon table chosen by login state.
 * The constructor and setData fill the arrays and the profile string, and getView builds a new row
 * from them for each position. When a non-empty profile is stored and AppPreferences reports a
 * logged-in user, rows use the renter icons and the second row is grayed; otherwise they use the
 * logged-out icons.
 */
package com.mitetro.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitetro.CustomClass.BadgeView;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;

/**
 * Adapter para incluir la lista de items del menu lateral con icono
 */
public class MenuItemAdapter extends BaseAdapter {

    /**
     * Menu labels; getCount returns its length, so it decides how many rows the menu has.
     */
    private String[] data;
    /**
     * Badge texts, read by the same index as data, so it must be at least as long; an empty string
     * at an index means that row gets no badge.
     */
    private String[] data2;
    private Context context;
    private String user_profile;
    private AppPreferences appPreferences;

    //Icons Renter
    private int[] icons_renter = {
            R.drawable.ic_action_location_50,
            R.drawable.ic_action_list_your_space_alt,
            R.drawable.ic_action_key_50,
            R.drawable.icon_covered_garage,
            R.drawable.ic_action_topic_50,
            R.drawable.ic_action_my_favorites,
            R.drawable.ic_action_event,
            R.drawable.ic_action_user_male_3_50,
            R.drawable.ic_menu_help,
            R.drawable.ic_action_feedback,
            R.drawable.ic_money_dollar
    };

    //Icons Owner
    private int[] icons_owner = {
            R.drawable.ic_action_location_50,
            R.drawable.icon_covered_garage,
            R.drawable.ic_action_key_50,
            R.drawable.ic_action_topic_50,
            R.drawable.ic_action_trending_up,
            R.drawable.ic_action_user_male_3_50,
            R.drawable.ic_menu_help,
            R.drawable.ic_action_feedback,
            R.drawable.ic_money_dollar
    };

    //Icons Operator
    private int[] icons_operator = {
            R.drawable.icon_covered_garage,
            R.drawable.ic_menu_help,
            R.drawable.ic_action_feedback_alt,
            R.drawable.ic_action_user_male_3_50
    };

    /**
     * Read by row position when no user is logged in, so the logged-out menu can have at most five
     * rows.
     */
    private int[] icons_no_logged = {
            R.drawable.ic_action_location_50,
            R.drawable.ic_action_list_your_space,
            R.drawable.ic_menu_help,
            R.drawable.ic_action_key_50,
            R.drawable.ic_action_feedback
    };


    public MenuItemAdapter(Context context, String[] data1, String[] data2, String u_p) {
        this.data = data1;
        this.data2 = data2;
        this.context = context;
        this.user_profile = u_p;
        appPreferences = new AppPreferences(this.context);
    }

    /**
     * Only swaps the arrays and profile; the list redraws with them only after the caller calls
     * notifyDataSetChanged.
     */
    public void setData ( String[] menu, String[] datos_menu, String u_p){
        this.data =menu;
        this.data2 =datos_menu;
        this.user_profile =u_p;

    }


    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public Object getItem(int position) {
        return data[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        // A new row is inflated on every call and convertView is not reused, so no state carries
        // over between rows.
        rowView = LayoutInflater.from(context).inflate(R.layout.drawer_menu_list_icon, parent, false);

        TextView text1 = (TextView) rowView.findViewById(R.id.text1);
        View vTop = rowView.findViewById(R.id.vTop);
        View vBottom = rowView.findViewById(R.id.vBottom);
        View vTabItem = rowView.findViewById(R.id.vTabItem);
        View badgeView = (View) rowView.findViewById(R.id.badgeView);

        ImageView icon = (ImageView) rowView.findViewById(R.id.icon);
        text1.setText(data[position]);


        // Only rows with a non-empty badge text create a BadgeView anchored on the badgeView
        // placeholder.
        if(!data2[position].equals("")){
            BadgeView badge = new BadgeView(context, badgeView);
            badge.setText(data2[position]);
            badge.setBadgePosition(5);
            badge.show();
        }


        // Only the last row shows its bottom divider.
        if(position==this.getCount()-1)
            vBottom.setVisibility(View.VISIBLE);

        // A stored profile alone is not enough; the login flag in AppPreferences must also be set
        // for the renter icons to apply.
        if (user_profile != null && !user_profile.equals("") && appPreferences.isLogged()) {

            icon.setImageResource(icons_renter[position]);
            if(position==1)
                text1.setTextColor(context.getResources().getColor(R.color.fleck_text_inactive));

        }
        else
            icon.setImageResource(icons_no_logged[position]);



        return rowView;
    }

}
