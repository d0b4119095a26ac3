/*
 * Turns a navigation menu position into an action for the current activity: launching a screen,
 * opening the quick-add dialog, or calling a Utils helper. The same number means different entries
 * depending on whether a TOKEN preference is stored, with fewer entries when it is absent. Most
 * screen launches finish the calling activity unless it is MainActivity, so MainActivity stays
 * underneath; numbers with no case do nothing.
 */
package com.mitetro.Utils;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.mitetro.Activities.AccountOwnerTabs;
import com.mitetro.Activities.AccountRenterTabs;
import com.mitetro.Activities.EventsList;
import com.mitetro.Activities.FindParking;
import com.mitetro.Activities.Help;
import com.mitetro.Activities.Login;
import com.mitetro.Activities.MainActivity;
import com.mitetro.Activities.MessagesList;
import com.mitetro.Activities.MyRenterReservations;
import com.mitetro.Activities.WishList;
import com.mitetro.Fragments.VeryQuicklyAddDialog;

public class MenuUtils {

	public static void onSectionAttached(String activity_class, Activity activity,int number, AppPreferences appPreferences, FragmentManager fragmentManager) {

		// Without a token: 0 home or find parking, 1 quick-add, 2 help, 3 login, 4 send comment.
		if (appPreferences.getString("TOKEN") == null) {
			switch (number) {
			case 2:
				{
					Intent intent = new Intent(activity, Help.class);
					activity.startActivity(intent);
					if (!(activity instanceof MainActivity))
						activity.finish();
				}

				break;

			// From MainActivity this opens FindParking marked as coming from the map; from any
			// other activity it returns to MainActivity and finishes the caller.
			case 0:
				if (!(activity instanceof MainActivity)) {

					Intent intent = new Intent(activity, MainActivity.class);
					activity.startActivity(intent);
					activity.finish();

				} else {
					Intent intent = new Intent(activity, FindParking.class);
					intent.putExtra("activity_from", "map");
					activity.startActivity(intent);
				}
				break;
				case 3:
					{
						// Login is launched without finishing the caller, so going back returns to
						// it.
						Intent intent = new Intent(activity, Login.class);
						activity.startActivity(intent);
					}
					break;
				case 4:
					Utils.sendComment(activity, appPreferences);
					break;
				case 1:
					// The dialog needs a support fragment manager, so a plain Activity gets
					// nothing; commitAllowingStateLoss lets the add go through even after the
					// activity's state has been saved.
					if (activity instanceof AppCompatActivity) {
						DialogFragment fragment = VeryQuicklyAddDialog.create();
						FragmentTransaction ft = ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction();
						ft.add(fragment, "dialog_very_quickly_add");
						ft.commitAllowingStateLoss();
					}
					break;

			}
		} else {
			// With a token the numbering shifts: 2 reservations, 3 owner account, 4 messages, 5
			// wish list, 6 events, 7 renter account, 8 help, 9 comment, 10 share; 0 and 1 behave
			// as above.
			switch (number) {
			case 2:
				{
					Intent intent = new Intent(activity, MyRenterReservations.class);
					activity.startActivity(intent);
					if (!(activity instanceof MainActivity))
						activity.finish();
				}
				break;
			case 5:
				{
					Intent intent = new Intent(activity, WishList.class);
					activity.startActivity(intent);
					if (!(activity instanceof MainActivity))
						activity.finish();
				}
				break;
			case 6:
				{
					Intent intent = new Intent(activity, EventsList.class);
					activity.startActivity(intent);
					if (!(activity instanceof MainActivity))
						activity.finish();
				}
				break;
			case 4:
				{
					Intent intent = new Intent(activity, MessagesList.class);
					activity.startActivity(intent);
					if (!(activity instanceof MainActivity))
						activity.finish();
				}
				break;
			case 7:
				// Starts the first tab of the renter account tabs through that enum's
				// startActivity.
				AccountRenterTabs.values()[0].startActivity(activity);
				if (!(activity instanceof MainActivity))
					activity.finish();
				break;
			case 3:
				AccountOwnerTabs.values()[0].startActivity(activity);
				if (!(activity instanceof MainActivity))
					activity.finish();
				break;
			case 0:
				if (!(activity instanceof MainActivity)) {

					Intent intent = new Intent(activity, MainActivity.class);
					activity.startActivity(intent);
					activity.finish();

				} else {
					Intent intent = new Intent(activity, FindParking.class);
					intent.putExtra("activity_from", "map");
					activity.startActivity(intent);
				}
				break;
				case 8:
					{
						Intent intent = new Intent(activity, Help.class);
						activity.startActivity(intent);
						if (!(activity instanceof MainActivity))
							activity.finish();
					}
					break;
				case 9:
					Utils.sendComment(activity, appPreferences);
					break;
				case 1:
					if (activity instanceof AppCompatActivity) {
						DialogFragment fragment = VeryQuicklyAddDialog.create();
						FragmentTransaction ft = ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction();
						ft.add(fragment, "dialog_very_quickly_add");
						ft.commitAllowingStateLoss();
					}
					break;
				case 10:
					Utils.shareAplication(activity, appPreferences);
					break;
			}
		}
	}
}
