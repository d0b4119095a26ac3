/*
 * Shows the signed-in account owner's profile (name, rating, avatar, description, address and
 * location, contact) from values stored in AppPreferences, and opens an edit screen loaded with
 * those same values. onCreateView creates the preferences helper and inflates the layout.
 * onViewCreated binds the views, wires the edit button and then calls updateComponents.
 * updateComponents reads each value from preferences again on every call, so calling it after the
 * stored values change refreshes the screen.
 */
package com.mitetro.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitetro.Activities.AccountEdit;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.squareup.picasso.Picasso;

public class AccountOwnerFragmentMyProfile extends Fragment {
    /**
     * Created in onCreateView, so it is set before onViewCreated and updateComponents read from
     * it.
     */
    private AppPreferences appPreferences;

    private Button btnEditAccount;

    private LinearLayout tabProfile;
    private RoundedImageView imgAvatar;
    private TextView txtFullName;
    private RatingBar rbRating1;

    private RelativeLayout lblLocation;
    private ImageView imgLocation;
    private TextView txtAddress;
    private TextView txtLocation;

    private RelativeLayout lblContact;
    private ImageView imgContact;
    private TextView txtContact;

    private CardView        TabDescription;
    private ImageView       imgDescriptions;
    private TextView        txtDescriptions;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        appPreferences = new AppPreferences(getActivity());
        return inflater.inflate(R.layout.activity_account_owner_fragment_my_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentPagerItem.getPosition(getArguments());

        // All views are looked up here from the inflated layout; updateComponents writes into
        // these fields, so it must run only after this binding.
        btnEditAccount      = (Button) view.findViewById(R.id.btnEditAccount);

        tabProfile          = (LinearLayout) view.findViewById(R.id.TabProfile);
        imgAvatar           = (RoundedImageView) view.findViewById(R.id.imgAvatar);
        txtFullName         = (TextView) view.findViewById(R.id.txtFullName);
        rbRating1           = (RatingBar) view.findViewById(R.id.rbRating1);

        lblLocation  = (RelativeLayout) view.findViewById(R.id.lblLocation);
        imgLocation  = (ImageView) view.findViewById(R.id.imgLocation);
        txtAddress   = (TextView) view.findViewById(R.id.txtAddress);
        txtLocation  = (TextView) view.findViewById(R.id.txtLocation);

        lblContact   = (RelativeLayout) view.findViewById(R.id.lblContact);
        imgContact   = (ImageView) view.findViewById(R.id.imgContact);
        txtContact   = (TextView) view.findViewById(R.id.txtContact);

        TabDescription      = (CardView) view.findViewById(R.id.TabDescription);
        imgDescriptions     = (ImageView) view.findViewById(R.id.imgDescriptions);
        txtDescriptions     = (TextView) view.findViewById(R.id.txtDescriptions);

        btnEditAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each extra carries a stored account value under a different name than its
                // preference key; for example, ACCOUNT_FIRST_NAME is sent as FirstName and
                // ACCOUNT_ID as Id.
                Intent i = new Intent(getActivity(), AccountEdit.class);
                i.putExtra("Id",                appPreferences.getString("ACCOUNT_ID"));
                i.putExtra("Email",             appPreferences.getString("ACCOUNT_EMAIL"));
                i.putExtra("FirstName",         appPreferences.getString("ACCOUNT_FIRST_NAME"));
                i.putExtra("LastName",          appPreferences.getString("ACCOUNT_LAST_NAME"));
                i.putExtra("Description",       appPreferences.getString("ACCOUNT_DESCRIPTION"));
                i.putExtra("Phone",             appPreferences.getString("ACCOUNT_PHONE"));
                i.putExtra("Address",           appPreferences.getString("ACCOUNT_ADDRESS"));
                i.putExtra("Country",           appPreferences.getString("ACCOUNT_COUNTRY"));
                i.putExtra("State",             appPreferences.getString("ACCOUNT_STATE"));
                i.putExtra("City",              appPreferences.getString("ACCOUNT_CITY"));

                // Started from the host activity with request code 13, so the result is delivered
                // to the activity's onActivityResult, not to this fragment's.
                getActivity().startActivityForResult(i, 13);
            }
        });
        // Called last, once every view field above has been bound.
        updateComponents();
        Utils.log("AccountOwnerFragmentMyProfile - onViewCreated");
    }

    /**
     * The whole body sits in one try block, so any exception ends the refresh early and is only
     * printed. For example, parseFloat throwing on a non-numeric rating leaves the name and avatar
     * untouched.
     */
    public void updateComponents(){
        try {
            //Description
            if(!appPreferences.getString("ACCOUNT_DESCRIPTION").equals(""))
            {
                // The description card is made visible in both branches; only the text differs,
                // falling back to the not-set string when the stored description is empty.
                txtDescriptions.setText(appPreferences.getString("ACCOUNT_DESCRIPTION"));
                TabDescription.setVisibility(View.VISIBLE);
            }else {
                TabDescription.setVisibility(View.VISIBLE);
                txtDescriptions.setText(getActivity().getString(R.string.not_set));
            }

            //Location
            if (appPreferences.getString("ACCOUNT_ADDRESS").equals("") && appPreferences.getString("ACCOUNT_LOCATION").equals("")) {
                // With both address and location empty, the location line is hidden and the
                // address line shows the not-set text instead.
                txtLocation.setVisibility(View.GONE);
                txtAddress.setText(getActivity().getString(R.string.address_not_set));
                txtAddress.setVisibility(View.VISIBLE);
            }else {
                // Reached only when address or location is set.
                if (appPreferences.getString("ACCOUNT_ADDRESS").equals("") && appPreferences.getString("ACCOUNT_LOCATION").equals("")) {
                }else {
                    //LOCATION
                    if (appPreferences.getString("ACCOUNT_LOCATION").equals("")) {
                        // Location and address are decided independently here. For example, an
                        // address with an empty location shows only the address line, and a
                        // location with an empty address shows the location plus the not-set
                        // address text.
                        txtLocation.setVisibility(View.GONE);
                    } else {
                        txtLocation.setText(appPreferences.getString("ACCOUNT_LOCATION"));
                        txtLocation.setVisibility(View.VISIBLE);
                    }
                    //ADDRESS
                    if (appPreferences.getString("ACCOUNT_ADDRESS").equals("")) {
                        txtAddress.setText(getActivity().getString(R.string.address_not_set));
                        txtAddress.setVisibility(View.VISIBLE);
                    } else {
                        txtAddress.setText(appPreferences.getString("ACCOUNT_ADDRESS"));
                        txtAddress.setVisibility(View.VISIBLE);
                    }
                }
            }

            //Contact
            if (appPreferences.getString("ACCOUNT_EMAIL").equals("") && appPreferences.getString("ACCOUNT_PHONE").equals("")) {
                if (appPreferences.getString("ACCOUNT_EMAIL").equals("") && appPreferences.getString("ACCOUNT_PHONE").equals("")) {
                    // With neither email nor phone stored, the whole contact row is hidden.
                    lblContact.setVisibility(View.GONE);
                }
            } else {
                //MAIL
                if (appPreferences.getString("ACCOUNT_PHONE", "").equals("")) {
                    //Only mail
                    txtContact.setText(appPreferences.getString("ACCOUNT_EMAIL"));
                } else {
                    //mail + phone
                    txtContact.setText(appPreferences.getString("ACCOUNT_EMAIL")  + "\n" + appPreferences.getString("ACCOUNT_PHONE"));
                }
            }

            // The rating is stored as text and defaults to "0" when absent, giving zero stars; a
            // stored "4.5" sets four and a half stars.
            rbRating1.setRating(Float.parseFloat(appPreferences.getString("ACCOUNT_RATING", "0")));
            txtFullName.setText(appPreferences.getString("ACCOUNT_FULL_NAME"));

            if (appPreferences.getString("ACCOUNT_IMAGE") != null
                    && !appPreferences.getString("ACCOUNT_IMAGE").equals("")) {
                // Only a non-null, non-empty image URL is loaded. Picasso shows the user
                // placeholder while loading and again if loading fails. With no URL stored, the
                // avatar is left as it is.
                Picasso.with(getActivity())
                        .load(appPreferences.getString("ACCOUNT_IMAGE"))
                        .placeholder(R.drawable.ic_placeholder_user4x)
                        .error(R.drawable.ic_placeholder_user4x)
                        .into(imgAvatar);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
