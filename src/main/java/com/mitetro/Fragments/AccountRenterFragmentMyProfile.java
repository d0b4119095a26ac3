/*
 * Shows the account profile kept in AppPreferences: full name, rating, avatar, description,
 * address and location, and contact details. onCreateView creates the preferences helper before
 * the view exists, so it is ready for onViewCreated and the edit button. onViewCreated binds the
 * views, hooks the edit button, then calls updateComponents, which re-reads every value from
 * preferences each time it runs. The edit button copies the stored account fields into extras for
 * AccountEdit.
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
import com.makeramen.roundedimageview.RoundedImageView;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.squareup.picasso.Picasso;

public class AccountRenterFragmentMyProfile extends Fragment {

    private AppPreferences appPreferences;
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
    private CardView TabDescription;
    private ImageView imgDescriptions;
    private TextView txtDescriptions;
    private Button btnEditAccount;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Created here rather than in onViewCreated, so it exists before updateComponents and the
        // click listener first read it.
        appPreferences = new AppPreferences(getActivity());
        return inflater.inflate(R.layout.activity_account_renter_fragment_my_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentPagerItem.getPosition(getArguments());
        btnEditAccount = (Button) view.findViewById(R.id.btnEditAccount);
        tabProfile = (LinearLayout) view.findViewById(R.id.TabProfile);
        imgAvatar = (RoundedImageView) view.findViewById(R.id.imgAvatar);
        txtFullName = (TextView) view.findViewById(R.id.txtFullName);
        rbRating1 = (RatingBar) view.findViewById(R.id.rbRating1);
        lblLocation = (RelativeLayout) view.findViewById(R.id.lblLocation);
        imgLocation = (ImageView) view.findViewById(R.id.imgLocation);
        txtAddress = (TextView) view.findViewById(R.id.txtAddress);
        txtLocation = (TextView) view.findViewById(R.id.txtLocation);
        lblContact = (RelativeLayout) view.findViewById(R.id.lblContact);
        imgContact = (ImageView) view.findViewById(R.id.imgContact);
        txtContact = (TextView) view.findViewById(R.id.txtContact);
        TabDescription = (CardView) view.findViewById(R.id.TabDescription);
        imgDescriptions = (ImageView) view.findViewById(R.id.imgDescriptions);
        txtDescriptions = (TextView) view.findViewById(R.id.txtDescriptions);
        btnEditAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each extra is read from preferences at click time, so edits saved since the view
                // was built are passed on.
                Intent i = new Intent(getActivity(), AccountEdit.class);
                i.putExtra("Id", appPreferences.getString("ACCOUNT_ID") );
                i.putExtra("Email", appPreferences.getString("ACCOUNT_EMAIL") );
                i.putExtra("FirstName", appPreferences.getString("ACCOUNT_FIRST_NAME") );
                i.putExtra("LastName", appPreferences.getString("ACCOUNT_LAST_NAME") );
                i.putExtra("Description", appPreferences.getString("ACCOUNT_DESCRIPTION") );
                i.putExtra("Phone", appPreferences.getString("ACCOUNT_PHONE") );
                i.putExtra("Address", appPreferences.getString("ACCOUNT_ADDRESS") );
                i.putExtra("Country", appPreferences.getString("ACCOUNT_COUNTRY") );
                i.putExtra("State", appPreferences.getString("ACCOUNT_STATE") );
                i.putExtra("City", appPreferences.getString("ACCOUNT_CITY") );
                // Started through the activity, so request code 13 and its result reach the host
                // activity's onActivityResult, not this fragment.
                getActivity().startActivityForResult(i, 13);
            }
        });
        updateComponents();
    }

    /**
     * The whole body sits in one try, so the first exception, for example a rating that cannot be
     * parsed, skips every update after it.
     */
    public void updateComponents(){
        try {
            // Description
            if (!appPreferences.getString("ACCOUNT_DESCRIPTION").equals("")) {
                // A non-empty description is shown as stored; when it is empty the card is made
                // visible and shows the "not set" text.
                txtDescriptions.setText(appPreferences.getString("ACCOUNT_DESCRIPTION"));
            } else {
                TabDescription.setVisibility(View.VISIBLE);
                txtDescriptions.setText(getActivity().getString(R.string.not_set));
            }
            // Location
            if( appPreferences.getString("ACCOUNT_ADDRESS").equals("") && appPreferences.getString("ACCOUNT_LOCATION").equals("") ) {
                // Neither address nor location stored: location is hidden and the address line
                // shows the "address not set" text.
                txtLocation.setVisibility( View.GONE ) ;
                txtAddress.setText( getActivity().getString(R.string.address_not_set) ) ;
                txtAddress.setVisibility( View.VISIBLE ) ;
            } else if ( appPreferences.getString("ACCOUNT_ADDRESS").equals("") && appPreferences.getString("ACCOUNT_LOCATION").equals("")) {
            } else{
                // At least one value is stored; location is shown only when present, and the
                // address line falls back to the "not set" text when the address is empty.
                if( appPreferences.getString("ACCOUNT_LOCATION").equals("") ) {
                    txtLocation.setVisibility( View.GONE ) ;
                } else {
                    txtLocation.setText( appPreferences.getString("ACCOUNT_LOCATION") ) ;
                    txtLocation.setVisibility( View.VISIBLE ) ;
                }
                if( appPreferences.getString("ACCOUNT_ADDRESS").equals("") ) {
                    txtAddress.setText( getActivity().getString(R.string.address_not_set) ) ;
                    txtAddress.setVisibility( View.VISIBLE ) ;
                } else{
                    txtAddress.setText(appPreferences.getString("ACCOUNT_ADDRESS"));
                    txtAddress.setVisibility( View.VISIBLE ) ;
                }
            }
            // Contact
            if( appPreferences.getString("ACCOUNT_EMAIL").equals("") && appPreferences.getString("ACCOUNT_PHONE").equals("") ) {
                // No email and no phone hides the whole contact row.
                lblContact.setVisibility( View.GONE ) ;
            } else if ( appPreferences.getString("ACCOUNT_EMAIL").equals("") && appPreferences.getString("ACCOUNT_PHONE").equals("")) {
                lblContact.setVisibility( View.GONE ) ;
            } else{
                // Phone empty shows the email alone; otherwise the email and phone go on two
                // lines.
                if( appPreferences.getString("ACCOUNT_PHONE", "").equals("") ) {
                    txtContact.setText( appPreferences.getString("ACCOUNT_EMAIL") ) ;
                } else {
                    txtContact.setText(appPreferences.getString("ACCOUNT_EMAIL") + "\n" + appPreferences.getString("ACCOUNT_PHONE"));
                }
            }
            // Rating
            float my_rating_ = Float.parseFloat( appPreferences.getString("ACCOUNT_RATING", "0") );
            // The stored string is parsed as a float, with "0" when missing, so "3.5" gives three
            // and a half stars; text that is not a number throws and is caught below.
            rbRating1.setRating(my_rating_);
            txtFullName.setText(appPreferences.getString("ACCOUNT_FULL_NAME"));
            // The avatar is loaded only when an image value is stored; the same placeholder shows
            // while loading and if the load fails.
            if (appPreferences.getString("ACCOUNT_IMAGE") != null && !appPreferences.getString("ACCOUNT_IMAGE").equals("")) {
                Picasso.with(getActivity())
                        .load(appPreferences.getString("ACCOUNT_IMAGE"))
                        .placeholder(R.drawable.ic_placeholder_user4x)
                        .error(R.drawable.ic_placeholder_user4x)
                        .into(imgAvatar);
            }
        }catch(Exception e){e.printStackTrace();}
    }
}
