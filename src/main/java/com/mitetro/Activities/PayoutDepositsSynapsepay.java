/*
 * Lets the user enter a US bank account (ACH) with identity details and photos of an ID document
 * and, for business accounts, an EIN letter, then loads, creates, updates, verifies or deletes
 * that payout method through the web service. onCreate reads the ptype and country extras and
 * calls invokeWS_getPaymentsDeposits, which fills the form from the first entry of the response.
 * The Save button runs canSentPayment and then savePayment, which packs the fields as JSON plus
 * image files into RequestParams for invokeWS_AddPaymentsDeposits. If that response carries
 * verification questions, getQuestions shows one dialog per question and posts the answers through
 * invokeWS_AnswersQuestions. The field payment links these steps: the id in its first entry
 * selects update instead of create, and it is the target of verify and delete. document_type and
 * mCurrentPhotoPath carry the state of a photo request until onActivityResult receives the result.
 */
package com.mitetro.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Adapters.CountriesStatesSpinnerAdapter;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.CountriesStates;
import com.mitetro.Beans.PaymentDepositsSynapsepay;
import com.mitetro.Beans.Synapsepay;
import com.mitetro.Beans.SynapsepayAnswers;
import com.mitetro.Beans.SynapsepayQuestions;
import com.mitetro.Beans.generic_response;
import com.mitetro.CustomClass.MaskedWatcher;
import com.mitetro.CustomClass.MyMaterialDialog;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PayoutDepositsSynapsepay extends AppCompatActivity {

    /**
     * Supplies the bearer token stored under "TOKEN" for every request, and is logged out when any
     * request answers with HTTP 401.
     */
    private AppPreferences appPreferences;
    /**
     * Bank account title text that ActionBarCenterTitle puts into the custom centered action bar
     * title.
     */
    private String title;
    /**
     * One shared non-cancelable, indeterminate progress dialog. Each web service method shows it
     * before sending, and each response callback dismisses it.
     */
    private MaterialDialog MaterialProgressbar;
    /**
     * The form container. The load callbacks hide it and show errorContainer when the payout
     * method cannot be loaded, and show it again after a successful parse.
     */
    private ScrollView main_container;
    /**
     * Payout method from the last load or save, or null before either one succeeds. Only index 0
     * of get_data() is read, and its id picks between create and update, and is the target of
     * verify and delete.
     */
    private PaymentDepositsSynapsepay payment;
    private LinearLayout layoutIndividual;
    /**
     * Shows "status: detail" taken from the loaded method, or the PENDING text when there is no
     * entry or its status cannot be read.
     */
    private TextView txtStatus;
    private CountriesStatesSpinnerAdapter countries_states_adapter;
    private List<CountriesStates> estados;

    private EditText etFirstName;
    private EditText etLastName;
    private EditText etRouting;
    private EditText etAccount;
    private EditText etSSN;
    private EditText etAddress;
    private EditText etZipCode;
    /**
     * Masked as ##/##/####. The first two slash-separated parts are stored on the server in
     * swapped order, and both savePayment and the load callback swap them.
     */
    private EditText etDateBirth;
    /**
     * Company name. It is visible only when the account type spinner is at a position other than
     * 0, and it is sent only when that position is 1.
     */
    private EditText etCompanyName;

    /**
     * Error panel shown instead of main_container when loading fails. btnReload, inside it,
     * repeats the load.
     */
    private LinearLayout errorContainer;
    private ImageView btnReload;
    private Button btnAddPhoto;
    private Button btnEinletter;
    private Button btnSave;

    /**
     * Payout type received as an intent extra. It is sent with the load request, the reload
     * request and savePayment.
     */
    private String ptype;
    /**
     * Country received as an intent extra. It is used only for the load and reload requests,
     * because savePayment always sends "US".
     */
    private String country;

    /**
     * Account type labels from resources. Position 0 is the individual layout without company name
     * or EIN letter, and the load callback compares the stored type with entry 0.
     */
    String[] synapsepay_types;
    ArrayAdapter<String> spinnerArrayTypeAdapter;
    /**
     * Account class labels from resources. The load callback maps entry 0 to position 0 and any
     * other stored value to position 1.
     */
    String[] synapsepay_class;
    ArrayAdapter<String> spinnerArrayClassAdapter;

    /**
     * Tag stored in document_type before an ID photo is requested, so onActivityResult puts the
     * image into file_document_id.
     */
    private final String DOCUMENT_ID="DOCUMENT_ID";
    /**
     * Tag stored in document_type before an EIN letter is requested. Any document_type other than
     * DOCUMENT_ID fills file_document_ein.
     */
    private final String DOCUMENT_EIN="DOCUMENT_EIN";
    /**
     * Which document slot the next camera or gallery result fills. It is kept across activity
     * recreation in onSaveInstanceState.
     */
    private String document_type;
    /**
     * "driverlic" or "passport", chosen in the ID dialog. savePayment uses it as the multipart
     * field name for file_document_id.
     */
    private String document_id_type;
    /**
     * Resized ID image returned by Utils.getImageFileFromUri at 800 by 600. It stays null until a
     * photo or gallery image is picked, and canSentPayment blocks saving while it is null.
     */
    private File file_document_id=null;
    /**
     * Resized EIN letter image, built the same way. It is required and uploaded only when the
     * account type is at position 1.
     */
    private File file_document_ein=null;

    private Spinner etType;
    private Spinner etClass;
    /**
     * Absolute path of the file the camera app was told to write to. createImageFile sets it and
     * onActivityResult reads it for request code 15.
     */
    private String mCurrentPhotoPath;

    /**
     * Starts ptype and country as empty strings, so the reload listener and the equals checks in
     * onCreate never work with null.
     */
    public PayoutDepositsSynapsepay() {
        ptype = "";
        country = "";
    }

    /**
     * Inflates the form, wires every listener and sets up both spinners. When both extras are
     * non-empty it starts the first load. Without extras the activity finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("PayoutDepositsSynapsepay.onCreate");

        super.onCreate(savedInstanceState);
        // The camera app can cause this activity to be recreated. Restoring the photo path and the
        // document slot lets onActivityResult still find the file and the slot.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
            document_type = savedInstanceState.getString("document_type");
        }
        setContentView(R.layout.activity_account_payment_deposits_synapsepay);
        appPreferences = new AppPreferences(this);
        title = getString(R.string.bank_account);

        // Get the components from the layout
        main_container = (ScrollView) findViewById(R.id.main_container);
        layoutIndividual = (LinearLayout) findViewById(R.id.layoutIndividual);
        txtStatus = (TextView) findViewById(R.id.txtStatus);
        etFirstName = (EditText) findViewById(R.id.etFirstName);
        etLastName = (EditText) findViewById(R.id.etLastName);
        etRouting = (EditText) findViewById(R.id.etRouting);
        etAccount = (EditText) findViewById(R.id.etAccount);
        etType = (Spinner) findViewById(R.id.etType);
        etClass = (Spinner) findViewById(R.id.etClass);
        etSSN = (EditText) findViewById(R.id.etSSN);
        etAddress = (EditText) findViewById(R.id.etAddress);
        etZipCode = (EditText) findViewById(R.id.etZipCode);
        etDateBirth = (EditText) findViewById(R.id.etDateBirth);
        etCompanyName = (EditText) findViewById(R.id.etCompanyName);
        // The mask inserts the slashes as the user types, so a complete date splits on "/" into
        // the three parts that canSentPayment and savePayment expect.
        etDateBirth.addTextChangedListener(new MaskedWatcher("##/##/####"));

        // Get the components for error
        errorContainer = (LinearLayout) findViewById(R.id.error_container);
        btnReload = (ImageView) findViewById(R.id.btnReload);

        // Instantiate the progress bar manager
        MaterialProgressbar = new MaterialDialog.Builder(this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();

        // Button to save the information
        btnSave = (Button) findViewById(R.id.btnSave);

        // Reload event
        btnReload.setOnClickListener(new View.OnClickListener() {
            // Hides the error panel and repeats the initial GET with the same ptype and country.
            // The load callbacks then show either the form or the error panel again.
            @Override
            public void onClick(View v) {
                errorContainer.setVisibility(View.GONE);
                RequestParams requestParams = new RequestParams();
                requestParams.put("ptype",ptype);
                requestParams.put("country",country);
                invokeWS_getPaymentsDeposits(requestParams);
            }
        });


        // Opens a dialog where the user chooses the ID type (item 0 is a driver licence, item 1 a
        // passport) and then presses Camera (positive), Gallery (negative) or Cancel (neutral).
        btnAddPhoto = (Button) findViewById(R.id.btnAddPhoto);
        btnAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With autoDismiss(false) the dialog stays open when a button is pressed without
                // an item chosen. The "Select one" toast appears and the user can still choose.
                new MaterialDialog.Builder(PayoutDepositsSynapsepay.this)
                        .title(getString(R.string.photo_id_select_title))
                        .titleColor(getResources().getColor(R.color.fleck_text_active))
                        .positiveColor(getResources().getColor(R.color.fleck_text_active))
                        .negativeColor(getResources().getColor(R.color.fleck_text_active))
                        .neutralColor(getResources().getColor(R.color.fleck_text_inactive))
                        .autoDismiss(false)
                        .iconRes(R.drawable.ic_document).items(R.array.documents_id_types)
                        .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                // Returning true accepts the tapped item, so getSelectedIndex
                                // reports it when a button is pressed.
                                return true;
                            }
                        })
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog materialDialog) {
                                // The slot is set before anything is launched, so the later result
                                // is written into file_document_id.
                                document_type=DOCUMENT_ID;

                                // The selected index is -1 when no item was chosen. The handler
                                // then returns early, shows the toast and leaves the dialog open.
                                if(materialDialog.getSelectedIndex()==0)
                                    document_id_type="driverlic";
                                else if(materialDialog.getSelectedIndex()==1)
                                    document_id_type="passport";
                                else {
                                    Toast.makeText(getApplicationContext(), "Select one", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // The camera is launched only if some app handles
                                // ACTION_IMAGE_CAPTURE and the target file could be created. If
                                // not, the dialog just closes.
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Ensure that there's a camera activity to handle the intent
                                if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                                    // Create the File where the photo should go
                                    File photoFile = null;
                                    try {
                                        // Besides returning the new file, createImageFile stores
                                        // its path in mCurrentPhotoPath. onActivityResult needs
                                        // that path, because the camera result does not carry the
                                        // image.
                                        photoFile = createImageFile();
                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                    }
                                    // Continue only if the File was successfully created
                                    if (photoFile != null) {
                                        // EXTRA_OUTPUT makes the camera app write the full image
                                        // into photoFile instead of returning it in the result
                                        // intent.
                                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                        // Request code 15 means camera in onActivityResult, and 7
                                        // means gallery.
                                        startActivityForResult(cameraIntent, 15);
                                    }
                                }
                                materialDialog.dismiss();
                            }

                            @Override
                            public void onNegative(MaterialDialog materialDialog) {
                                // Same ID type check as the Camera button, but the image is then
                                // picked from the gallery.
                                document_type=DOCUMENT_ID;

                                if(materialDialog.getSelectedIndex()==0)
                                    document_id_type="driverlic";
                                else if(materialDialog.getSelectedIndex()==1)
                                    document_id_type="passport";
                                else {
                                    Toast.makeText(getApplicationContext(), "Select one", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // ACTION_PICK on external images returns the chosen image URI in
                                // the result intent data, which case 7 of onActivityResult reads.
                                Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(galleryIntent, 7);
                                materialDialog.dismiss();
                            }

                            @Override
                            public void onNeutral(MaterialDialog materialDialog) {
                                // Cancel closes the dialog and leaves the slot and the ID type
                                // unchanged.
                                materialDialog.dismiss();
                            }
                        })
                        .positiveText("Camera")
                        .negativeText("Gallery")
                        .neutralText("Cancel")
                        .show();
            }
        });

        // The EIN letter needs no type choice. Item 0 of image_source starts the camera, item 1
        // the gallery, and any other index only closes the dialog.
        btnEinletter = (Button) findViewById(R.id.btnEinletter);
        btnEinletter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(PayoutDepositsSynapsepay.this)
                        .title(getString(R.string.choose_document_from))
                        .titleColor(getResources().getColor(R.color.fleck_text_active))
				        .iconRes(R.drawable.ic_action_images).items(R.array.image_source)
				        .itemsCallback(new MaterialDialog.ListCallback() {
					        @Override public void onSelection(MaterialDialog dialog, View view,
                                                              int which, CharSequence text) {

                                // Set for every choice, so the next camera or gallery result fills
                                // file_document_ein.
                                document_type=DOCUMENT_EIN;

                                if(which==0) { // Camera
                                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // Ensure that there's a camera activity to handle the intent
                                    if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                                        // Create the File where the photo should go
                                        File photoFile = null;
                                        try {
                                            photoFile = createImageFile();
                                        } catch (IOException ex) {
                                            ex.printStackTrace();
                                        }
                                        // Continue only if the File was successfully created
                                        if (photoFile != null) {
                                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                            startActivityForResult(cameraIntent, 15);
                                        }
                                    }
                                }
                                else if(which==1) { // Gallery
                                    Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    startActivityForResult(galleryIntent, 7);
                                }
								// Closes the dialog once the chosen action has been launched, or
								// right away if nothing could be launched.
								dialog.dismiss();
					        }
				        })
                        .show();
            }
        });


        // Validation runs first. savePayment is called only when every check in canSentPayment
        // passes.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canSentPayment())
                    savePayment();
            }
        });

        // Get the parameters from the parent
        Bundle extras = getIntent().getExtras();
        // With no extras the activity closes. If the extras exist but ptype or country is empty,
        // no load request is made.
        if (extras != null) {
            ptype = extras.getString("ptype", "");
            country = extras.getString("country", "");
            if(!ptype.equals("") && !country.equals("")) {
                // Prepare the parameters to get the payment information
                Utils.log("ptype: "+ptype+"  -  country: "+country);
                RequestParams requestParams = new RequestParams();
                requestParams.put("ptype",ptype);
                requestParams.put("country",country);
                invokeWS_getPaymentsDeposits(requestParams);
            }
        }
        else finish();

        // Sets up the account type spinner from resources and starts it at position 0, the
        // individual layout.
        synapsepay_types = getResources().getStringArray(R.array.synapsepay_types);
        spinnerArrayTypeAdapter = new ArrayAdapter<String> ( this, android.R.layout.simple_spinner_item, synapsepay_types );
        spinnerArrayTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        etType.setAdapter(spinnerArrayTypeAdapter);
        etType.setSelection(0);

        // Position 0 hides the company name and the EIN button, and every other position shows
        // them. The spinner listener also runs when the load callback calls setSelection.
        etType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				if(position==0)
                {
                    etCompanyName.setVisibility(View.GONE);
                    btnEinletter.setVisibility(View.GONE);
                }
				else
                {
                    etCompanyName.setVisibility(View.VISIBLE);
                    btnEinletter.setVisibility(View.VISIBLE);
                }
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {

			}
		});

        // Sets up the account class spinner the same way. The load callback later moves it to
        // position 0 or 1.
        synapsepay_class = getResources().getStringArray(R.array.synapsepay_class);
        spinnerArrayClassAdapter = new ArrayAdapter<String> ( this, android.R.layout.simple_spinner_item, synapsepay_class);
        spinnerArrayClassAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        etClass.setAdapter(spinnerArrayClassAdapter);
        etClass.setSelection(0);

        // Send Google Analytics the name of the screen
        Utils.sendAnalyticsScreenName(getApplication(),"MyAccount/Settings/PaymentDeposits");
    }

    /**
     * Saves the state a camera round trip needs. Without it, a recreated activity would open a
     * null path in case 15 and compare a null document_type.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
        outState.putString("document_type", document_type);
    }

    /**
     * Turns a camera or gallery result into a resized 800 by 600 file in the slot named by
     * document_type. It then marks the matching button with a check icon, and cancelled results
     * change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent photoPickerIntent) {
        super.onActivityResult(requestCode, resultCode, photoPickerIntent);
        // icon1 goes on the left and icon2, a check mark, on the right of the button whose
        // document was just picked.
        Drawable icon1 = getResources().getDrawable(R.drawable.ic_action_compact_camera_50);
        Drawable icon2 = getResources().getDrawable(R.drawable.ic_check_black_24dp);
        switch (requestCode) {
            case 15: // Camera
                if (resultCode == RESULT_OK) {
                    // The camera result is read from mCurrentPhotoPath and not from the intent,
                    // because EXTRA_OUTPUT sent the image to that file.
                    File file=new File(mCurrentPhotoPath);
                    // Only DOCUMENT_ID fills the ID slot. Any other value, including DOCUMENT_EIN,
                    // fills the EIN slot.
                    if(document_type.equals(DOCUMENT_ID)) {
                        file_document_id = Utils.getImageFileFromUri(this, Uri.fromFile(file), 800, 600);
                        btnAddPhoto.setCompoundDrawablesWithIntrinsicBounds(icon1, null, icon2, null);
                    }
                    else {
                        file_document_ein = Utils.getImageFileFromUri(this, Uri.fromFile(file), 800, 600);
                        btnEinletter.setCompoundDrawablesWithIntrinsicBounds(icon1, null, icon2, null);
                    }
                }
                break;
            case 7: // Gallery
                if (resultCode == RESULT_OK) {
                    // A gallery result is used only when the intent carrying the picked URI is
                    // present.
                    if(photoPickerIntent!=null) {
                        if(document_type.equals(DOCUMENT_ID)) {
                            file_document_id = Utils.getImageFileFromUri(this, photoPickerIntent.getData(), 800, 600);
                            btnAddPhoto.setCompoundDrawablesWithIntrinsicBounds(icon1, null, icon2, null);
                        }
                        else {
                            file_document_ein = Utils.getImageFileFromUri(this, photoPickerIntent.getData(), 800, 600);
                            btnEinletter.setCompoundDrawablesWithIntrinsicBounds(icon1, null, icon2, null);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Reads _data.questions from the create or update response and opens one blocking
     * single-choice dialog per question. As each question is answered, its ids are added to
     * answers, and after the last one the whole set is posted to the verify endpoint.
     */
    private void getQuestions(JSONObject response) {
        try {
            // Gson maps the questions object into SynapsepayQuestions, whose id becomes
            // question_set_id in the answers that are sent.
            JSONObject jsonPredictions = response.getJSONObject("_data").getJSONObject("questions");
            final Gson gson=new Gson();
            final SynapsepayQuestions questions = gson.fromJson(jsonPredictions.toString(), SynapsepayQuestions.class);
            final SynapsepayAnswers answers=new SynapsepayAnswers();
            answers.setQuestion_set_id(questions.getId());
            answers.setAnswers(new ArrayList<SynapsepayAnswers.AnswersEntity>());

            // Dialogs are created from the last question to the first, and each show() puts its
            // dialog on top. With 3 questions, the dialogs for indexes 2, 1, 0 open in that order,
            // so "(1/3)" is answered first and closing it reveals "(2/3)".
            for (int i = questions.getQuestions().length-1; i >=0 ; i--) {
                // Copies the answer texts of question i into the list items of its dialog.
                String[] answer=new String[questions.getQuestions()[i].getAnswers().length];
                for(int j=0;j<questions.getQuestions()[i].getAnswers().length;j++)
                {
                    answer[j]=questions.getQuestions()[i].getAnswers()[j].getAnswer();
                }

                // The title shows position and total, for example "(2/3) " followed by the
                // question text. cancelable(false) forces an answer, and autoDismiss(false) keeps
                // the dialog open until the callback closes it.
                MyMaterialDialog dialog = new MyMaterialDialog(new MaterialDialog.Builder(this)
                        .title("(" +(i+1)+"/"+questions.getQuestions().length+") "+questions.getQuestions()[i].getQuestion())
                        .items(answer)
                        .cancelable(false)
                        .autoDismiss(false)
                        .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                            // Runs when Next is pressed. The parameter i hides the loop index, so
                            // the question is found through the index stored on the dialog.
                            @Override
                            public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {

                                // Index -1 means no answer is selected. A toast is shown and the
                                // dialog stays open.
                                if(materialDialog.getSelectedIndex()>=0)
                                {
                                    // The cast works because every question dialog is a
                                    // MyMaterialDialog whose index was set with setIndex before
                                    // show().
                                    MyMaterialDialog dialog=(MyMaterialDialog)materialDialog;
                                    SynapsepayAnswers.AnswersEntity ans=new SynapsepayAnswers.AnswersEntity();
                                    // Maps the chosen list position to that answer's server id and
                                    // records it together with the question id.
                                    ans.setAnswer_id(questions.getQuestions()[dialog.getIndex()].getAnswers()[materialDialog.getSelectedIndex()].getId());
                                    ans.setQuestion_id(questions.getQuestions()[dialog.getIndex()].getId());
                                    answers.getAnswers().add(ans);
                                    // Posts when the dialog for question n-1, the last one shown
                                    // in the "(n/n)" position, is answered. Answers are sent in
                                    // answering order, together with the question set id.
                                    if(dialog.getIndex()+1==questions.getQuestions().length) {
                                        String extra_data = gson.toJson(answers);
                                        Utils.log("extra_data: " + extra_data);
                                        RequestParams requestParams = new RequestParams();
                                        requestParams.put("extra_data", extra_data);
                                        invokeWS_AnswersQuestions(requestParams);
                                    }
                                    // Closing this dialog uncovers the dialog for the next
                                    // question, which lies beneath it.
                                    materialDialog.dismiss();
                                }
                                else
                                {
                                    Toast.makeText(getApplicationContext(), "Select an answer.", Toast.LENGTH_SHORT).show();
                                    return true;
                                }
                                return true;
                            }
                        })
                        .positiveText(R.string.next));

                // Stores which question this dialog belongs to, so the callback can look up its
                // ids.
                dialog.setIndex(i);
                dialog.show();

            }
        } catch (Exception e) {
            // A malformed questions object is only logged. The form stays disabled, because the
            // create or update success already locked it.
            e.printStackTrace();
        }
    }


    /**
     * This function verify if all fields are entered
     *
     * @return true if all fields are entered
     */
    public boolean canSentPayment() {
        // Checks the fields in a fixed order and shows a toast for the first failure only. Routing
        // and account numbers must be digits only, and a non-digit shows the same "empty" message.
        // A company name and an EIN letter are required only when the account type is at position
        // 1. The ID document is required for every type.
        boolean can_sent = false;
        // A birth date like "01/02/1990" splits into 3 parts and passes. A partly typed "01/02"
        // splits into 2 and shows the date of birth message.
        if (etFirstName.getText().toString().equals(""))
            Toast.makeText(this, getString(R.string.name_not_empty), Toast.LENGTH_LONG).show();
        else if (etLastName.getText().toString().equals(""))
            Toast.makeText(this, getString(R.string.last_name_not_empty), Toast.LENGTH_LONG).show();
        else if (etRouting.getText().toString().equals(""))
            Toast.makeText(this, getString(R.string.routing_number_not_empty), Toast.LENGTH_LONG).show();
        else if (!TextUtils.isDigitsOnly(etRouting.getText().toString()))
            Toast.makeText(this, getString(R.string.routing_number_not_empty), Toast.LENGTH_LONG).show();
        else if (etAccount.getText().toString().equals(""))
            Toast.makeText(this, getString(R.string.account_number_not_empty), Toast.LENGTH_LONG).show();
        else if (!TextUtils.isDigitsOnly(etAccount.getText().toString()))
            Toast.makeText(this, getString(R.string.account_number_not_empty), Toast.LENGTH_LONG).show();
        else if (etSSN.getText().toString().equals(""))
            Toast.makeText(this, getString(R.string.ssn_not_empty), Toast.LENGTH_LONG).show();
        else if (etAddress.getText().toString().equals(""))
            Toast.makeText(this, getString(R.string.address_not_empty), Toast.LENGTH_LONG).show();
        else if (etZipCode.getText().toString().equals(""))
            Toast.makeText(this, getString(R.string.zip_code_not_empty), Toast.LENGTH_LONG).show();
        else if (etDateBirth.getText().toString().equals(""))
            Toast.makeText(this, getString(R.string.date_birth_not_empty), Toast.LENGTH_LONG).show();
        else if(etDateBirth.getText().toString().split("/").length!=3)
            Toast.makeText(this,getString(R.string.date_birth_not_empty), Toast.LENGTH_LONG).show();
        else if (etType.getSelectedItemPosition()==1 && etCompanyName.getText().toString().equals(""))
            Toast.makeText(this, getString(R.string.company_name_not_empty), Toast.LENGTH_LONG).show();
        else if (file_document_id==null)
            Toast.makeText(this,getString(R.string.document_id_not_empty), Toast.LENGTH_LONG).show();
        else if (etType.getSelectedItemPosition()==1 && file_document_ein==null)
            Toast.makeText(this,getString(R.string.document_ein_not_empty), Toast.LENGTH_LONG).show();
        else can_sent = true;

        // False if any check showed a toast, true only when all of them passed.
        return can_sent;
    }


    /**
     * This function save in the WS the payment information to CREATE OR UPDATE
     */
    private void savePayment() {
        // Builds a Synapsepay bean from the form with node type "ACH-US" and the spinner texts as
        // type and class, serializes it with Gson into extra_data, and attaches the document
        // files. It is called from Save after validation and directly from the load callback. Any
        // exception, such as a short date, is logged and no request is sent.
        try {
            // Expects three slash-separated parts. With fewer, date[2] throws, the catch below
            // handles it, and nothing is posted.
            String[] date=etDateBirth.getText().toString().split("/");
            Synapsepay ach = new Synapsepay();
            ach.setFirst_name(etFirstName.getText().toString());
            ach.setLast_name(etLastName.getText().toString());
            ach.setNode_type("ACH-US");
            ach.setAccount_type(etType.getSelectedItem().toString());
            ach.setAccount_class(etClass.getSelectedItem().toString());
            ach.setRouting_num(etRouting.getText().toString());
            ach.setAccount_num(etAccount.getText().toString());
            ach.setSsn_last4(etSSN.getText().toString());
            ach.setAddress(etAddress.getText().toString());
            ach.setZip(etZipCode.getText().toString());
            // Swaps the first two parts. An input of "12/31/1990" is stored as "31/12/1990", and
            // the load callback swaps it back.
            ach.setBirthday(date[1]+"/"+date[0]+"/"+date[2]);
            // The company name is sent only for position 1. Every other type sends an empty
            // string.
            if(etType.getSelectedItemPosition()==1)
                ach.setCompany_name(etCompanyName.getText().toString());
            else
                ach.setCompany_name("");

            Gson gson=new Gson();
            String extra_data=gson.toJson(ach);
            Utils.log(extra_data);
            RequestParams requestParams = new RequestParams();
            // The carrier and the country "US" are fixed here, whatever country arrived in the
            // extras.
            requestParams.put("carrier","synapsepay");
            requestParams.put("country","US");
            requestParams.put("ptype",ptype);
            requestParams.put("extra_data",extra_data);
            if(file_document_id!=null)
            {
                // The multipart field name of the ID image depends on the type chosen in the ID
                // dialog. Any other value attaches no ID file.
                if(document_id_type.equals("driverlic"))
                    requestParams.put("driverlic",file_document_id);
                else if(document_id_type.equals("passport"))
                    requestParams.put("passport",file_document_id);
            }
            // The EIN letter is uploaded only for position 1 and only if one was picked.
            if(etType.getSelectedItemPosition()==1 && file_document_ein!=null)
            {
                requestParams.put("einletter",file_document_ein);
            }

            // The create or update call decides from payment whether to POST to the collection or
            // to the existing id.
            invokeWS_AddPaymentsDeposits(requestParams);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * This function deletes from the WS the payment information
     */
    public void invokeWS_DeletePaymentsDeposits(final String id) {
        // Sends DELETE /payments/methods/{id}. On success it shows the server message and closes
        // the screen, and on failure it shows a snackbar, logging out on 401. It is called only
        // from the delete menu item, with a non-empty id.
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        // The X-ws headers identify the client and its version and carry a fresh timestamp. They
        // are identical across the four request methods.
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        // The key hash is built per request from Utils.MD5 over the timestamp followed by a fixed
        // salt string, so the value changes with every call.
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_KEY_HASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Up to 3 retries with a 3000 ms pause between them. setTimeout then sets 60 * 1000 =
        // 60000 ms for each attempt.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60 * 1000);
        // Bearer token from preferences. An empty token is still sent, and the server's 401 then
        // triggers the logout branch.
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.delete(getString(R.string.ws_url_base) + "/payments/methods/"+id, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonResponse) {
                try {
                    MaterialProgressbar.dismiss();
                    Gson gson = new GsonBuilder().create();
                    generic_response response = gson.fromJson(jsonResponse.toString(),
                            generic_response.class);
                    Toast.makeText(PayoutDepositsSynapsepay.this.getApplicationContext(), response.get_message(), Toast.LENGTH_LONG)
                            .show();
                    finish();
                } catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                try {
                    Gson gson = new GsonBuilder().create();
                    generic_response response = gson
                            .fromJson(errorResponse.toString(), generic_response.class);

                    SnackbarManager.show(com.nispok.snackbar.Snackbar.with(getApplicationContext()).text(response.get_message())
                            .type(SnackbarType.MULTI_LINE).actionLabel(getString(R.string.ok))
                            .duration(com.nispok.snackbar.Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(com.nispok.snackbar.Snackbar snackbar) {
                                    snackbar.dismiss();
                                }
                            }), PayoutDepositsSynapsepay.this);


                } catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }
                // When Http response code is '401'
                if (statusCode == 401) {
                    // Logout from the app
                    appPreferences.logout();
                    // Returns Status "canceled" with RESULT_OK to the caller after logout, so the
                    // caller can react to the closed session.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Status", "canceled");
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(com.nispok.snackbar.Snackbar
                        .with(getApplicationContext())
                        .text(getString(R.string.internal_error_server))
                        .type(SnackbarType.MULTI_LINE).actionLabel(getString(R.string.ok))
                        .duration(com.nispok.snackbar.Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(com.nispok.snackbar.Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        }), PayoutDepositsSynapsepay.this);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(com.nispok.snackbar.Snackbar
                        .with(getApplicationContext())
                        .text(getString(R.string.internal_error_server))
                        .type(SnackbarType.MULTI_LINE).actionLabel(getString(R.string.ok))
                        .duration(com.nispok.snackbar.Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(com.nispok.snackbar.Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        }), PayoutDepositsSynapsepay.this);
            }
        });
    }

    /**
     * This function sends to the WS the payment information to CREATE OR UPDATE
     */
    public void invokeWS_AddPaymentsDeposits(RequestParams requestParams) {
        // Picks the URL: when payment has a first entry with a non-empty id like "abc", the POST
        // goes to /payments/methods/abc (update), otherwise to /payments/methods (create). An
        // empty data array or null payment means create.
        String _id_method = "";
        if (payment != null)
            if (payment.get_data().length > 0) {
                if (!payment.get_data()[0].getId().equals(""))
                    _id_method = "/" + payment.get_data()[0].getId();
            }

        // Request to the ws
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_KEY_HASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60 * 1000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.post(getString(R.string.ws_url_base) + "/payments/methods"+_id_method, requestParams, new JsonHttpResponseHandler() {
            // Shows the server message, then replaces payment with a one-entry object holding only
            // the id from _data.id. Later saves, verify and delete therefore target that id.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonResponse) {

                try {
                    MaterialProgressbar.dismiss();
                    Gson gson = new GsonBuilder().create();
                    generic_response response = gson.fromJson(jsonResponse.toString(), generic_response.class);
                    Utils.log("response onSuccess add: " + jsonResponse);
                    Toast.makeText(PayoutDepositsSynapsepay.this.getApplicationContext(), response.get_message(),
                            Toast.LENGTH_LONG).show();

                    // getString throws when _data or its id is missing. The catch then logs and
                    // closes the screen.
                    String id=jsonResponse.getJSONObject("_data").getString("id");
                    Utils.log("id: "+id);
                    // The rebuilt payment keeps only the id. Status and extra_data of the previous
                    // load are not carried over.
                    payment=new PaymentDepositsSynapsepay();
                    PaymentDepositsSynapsepay._dataEntity[] data=new PaymentDepositsSynapsepay._dataEntity[1];
                    data[0]=new PaymentDepositsSynapsepay._dataEntity();
                    data[0].setId(id);
                    payment.set_data(data);
                    // The array built just above always has one entry, so a successful save locks
                    // the form and hides Save.
                    if (payment.get_data().length > 0) {
                        enableComponents(false);
                    }

                    // An answer with _data.questions means the method still needs confirmation.
                    // The screen stays open for the question dialogs, and without questions it
                    // records the event and closes.
                    if(jsonResponse.getJSONObject("_data").optJSONObject("questions")!=null) // The method still needs to be confirmed
                    {
                        getQuestions(jsonResponse);
                        ((ApplicationFleck)getApplication()).sendMixPanelEvent("Payout Method Confirmation Required","","");
                        Utils.sendAnalyticsEvent(getApplication(),"Payout","Payout Method Confirmation Required","","");
                    }
                    else {
                        // Send the data to mixpanel and analytics
                        ((ApplicationFleck)getApplication()).sendMixPanelEvent("Set Payout Method","Method","ACH");
                        Utils.sendAnalyticsEvent(getApplication(),"Payout","Set Payout Method","Method","ACH");
                        finish();
                    }
                } catch (Exception e) {
                    // Any parse or lookup error still closes the screen after logging.
                    Utils.log("Error: " + e.toString());
                    e.printStackTrace();
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                try {
                    Gson gson = new GsonBuilder().create();
                    generic_response response = gson
                            .fromJson(errorResponse.toString(), generic_response.class);

                    SnackbarManager.show(com.nispok.snackbar.Snackbar.with(getApplicationContext()).text(response.get_message())
                            .type(SnackbarType.MULTI_LINE).actionLabel(getString(R.string.ok))
                            .duration(com.nispok.snackbar.Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(com.nispok.snackbar.Snackbar snackbar) {
                                    snackbar.dismiss();
                                }
                            }), PayoutDepositsSynapsepay.this);


                } catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }
                // When Http response code is '401'
                if (statusCode == 401) {
                    // Logout from the app
                    appPreferences.logout();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Status", "canceled");
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(Snackbar.with(getApplicationContext())
                        .text(getString(R.string.internal_error_server)).type(SnackbarType.MULTI_LINE)
                        .actionLabel(getString(R.string.ok))
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        }), PayoutDepositsSynapsepay.this);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(Snackbar.with(getApplicationContext())
                        .text(getString(R.string.internal_error_server)).type(SnackbarType.MULTI_LINE)
                        .actionLabel(getString(R.string.ok))
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        }), PayoutDepositsSynapsepay.this);
            }
        });
    }


    /**
     * This function retrieves the payment information from the WS
     */
    public void invokeWS_getPaymentsDeposits(RequestParams requestParams) {
        // Request to ws to get the information
        MaterialProgressbar.show();
        // Sends GET /payments/methods with ptype and country as query parameters and fills the
        // form from the first entry. The form stays editable and is re-submitted unless the status
        // is "APPROVED". Failures other than 400 swap the form for the reload panel.
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_KEY_HASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60 * 1000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.get(getString(R.string.ws_url_base) + "/payments/methods", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonResponse) {

                try {
                    MaterialProgressbar.dismiss();
                    Gson gson = new GsonBuilder().create();
                    // Replaces payment with the full server answer. From here on its first entry's
                    // id steers savePayment, verify and delete.
                    payment = gson.fromJson(jsonResponse.toString(), PaymentDepositsSynapsepay.class);
                    if (payment.get_data().length > 0) {
                        try {
                            // A non-empty status shows status_detail. If getStatus returns null,
                            // the call throws, and the inner catch shows PENDING without aborting
                            // the load.
                            if (!payment.get_data()[0].getStatus().equals(""))
                                txtStatus.setText(getString(R.string.payment_status) + ": "
                                        + payment.get_data()[0].getStatus_detail());
                        } catch (Exception e) {
                            txtStatus.setText(getString(R.string.payment_status) + ": "
                                    + getString(R.string.PENDING));
                        }

                        // A stored type equal to entry 0 selects position 0. Any other non-null
                        // type shows and fills the company name and selects position 1.
                        if(payment.get_data()[0].getExtra_data().getAccount_type()!=null) {
                            if (payment.get_data()[0].getExtra_data().getAccount_type().equals(synapsepay_types[0]))
                                etType.setSelection(0);
                            else {
                                etCompanyName.setVisibility(View.VISIBLE);
                                etCompanyName.setText(payment.get_data()[0].getExtra_data().getCompany_name());
                                etType.setSelection(1);
                            }
                        }

                        // Entry 0 of the class labels selects position 0, and every other non-null
                        // value selects position 1.
                        if(payment.get_data()[0].getExtra_data().getAccount_class()!=null) {
                            if (payment.get_data()[0].getExtra_data().getAccount_class().equals(synapsepay_class[0]))
                                etClass.setSelection(0);
                            else
                                etClass.setSelection(1);
                        }
                        etFirstName.setText(payment.get_data()[0].getExtra_data().getFirst_name());
                        etLastName.setText(payment.get_data()[0].getExtra_data().getLast_name());
                        etSSN.setText(payment.get_data()[0].getExtra_data().getSsn_last4());
                        etZipCode.setText(payment.get_data()[0].getExtra_data().getZip());
                        etAddress.setText(payment.get_data()[0].getExtra_data().getAddress());

                        // Swaps the stored parts back for display: "31/12/1990" becomes
                        // "12/31/1990". A missing or shorter birthday throws, and the outer catch
                        // shows the error panel.
                        String[] date=payment.get_data()[0].getExtra_data().getBirthday().split("/");
                        etDateBirth.setText(date[1]+"/"+date[0]+"/"+date[2]);

                        // An empty routing number from the server is displayed as eight asterisks,
                        // otherwise the stored value is shown.
                        if (payment.get_data()[0].getExtra_data().getRouting_num().equals(""))
                            etRouting.setText("********");
                        else
                            etRouting.setText(payment.get_data()[0].getExtra_data().getRouting_num());

                        // The account number follows the same rule as the routing number.
                        if (payment.get_data()[0].getExtra_data().getAccount_num().equals(""))
                            etAccount.setText("********");
                        else
                            etAccount.setText(payment.get_data()[0].getExtra_data().getAccount_num());

                        // Any status other than "APPROVED", including null, re-submits the loaded
                        // values through savePayment without running canSentPayment, and leaves
                        // the form editable. "APPROVED" locks the form and hides Save.
                        if (!"APPROVED".equals(payment.get_data()[0].getStatus())) {
                            savePayment();
                            enableComponents(true);
                        } else
                            enableComponents(false);
                    } else
                        txtStatus.setText(getString(R.string.payment_status) + ": "
                                + getString(R.string.PENDING));

                    // The form is shown only after the answer was fully applied. Any exception
                    // above falls into the catch and shows the reload panel instead.
                    main_container.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.GONE);
                    errorContainer.setVisibility(View.VISIBLE);
                    Utils.log("Error: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // When status is different of 400
                if (statusCode != 400) {
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.GONE);
                    errorContainer.setVisibility(View.VISIBLE);

                    // When Http response code is '401'
                    if (statusCode == 401) {
                        // Logout from the app
                        appPreferences.logout();
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("Status", "canceled");
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                } else {
                    try {
                        MaterialProgressbar.dismiss();
                        Gson gson = new GsonBuilder().create();
                        generic_response response = gson
                                .fromJson(errorResponse.toString(), generic_response.class);

                        SnackbarManager.show(com.nispok.snackbar.Snackbar.with(getApplicationContext()).text(response.get_message())
                                .type(SnackbarType.MULTI_LINE).actionLabel(getString(R.string.ok))
                                .duration(com.nispok.snackbar.Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(com.nispok.snackbar.Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }), PayoutDepositsSynapsepay.this);


                    } catch (Exception e) {
                        Utils.log("Error: " + e.toString());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (statusCode != 400) {
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.GONE);
                    errorContainer.setVisibility(View.VISIBLE);
                    SnackbarManager.show(Snackbar.with(getApplicationContext())
                            .text(getString(R.string.internal_error_server)).type(SnackbarType.MULTI_LINE)
                            .actionLabel(getString(R.string.ok))
                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    snackbar.dismiss();
                                }
                            }), PayoutDepositsSynapsepay.this);

                } else {
                    try {
                        MaterialProgressbar.dismiss();
                    } catch (Exception e) {
                        Utils.log("Error: " + e.toString());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (statusCode != 400) {
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.GONE);
                    errorContainer.setVisibility(View.VISIBLE);
                    SnackbarManager.show(Snackbar.with(getApplicationContext())
                            .text(getString(R.string.internal_error_server)).type(SnackbarType.MULTI_LINE)
                            .actionLabel(getString(R.string.ok))
                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    snackbar.dismiss();
                                }
                            }), PayoutDepositsSynapsepay.this);
                } else {
                    try {
                        MaterialProgressbar.dismiss();
                    } catch (Exception e) {
                        Utils.log("Error: " + e.toString());
                    }
                }
            }
        });
    }


    /**
     * This function sends to the WS the answers to the verification questions
     */
    public void invokeWS_AnswersQuestions(RequestParams requestParams) {
        // Verifies the payout method stored in payment. The POST goes to
        // /payments/methods/{id}/verify with the answers JSON as extra_data. With no stored id the
        // path becomes /payments/methods//verify.
        String id="";
        if (payment != null)
            if (payment.get_data().length > 0) {
                if (!payment.get_data()[0].getId().equals(""))
                    id = payment.get_data()[0].getId();
            }

        // Request to the ws
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_KEY_HASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60 * 1000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.post(getString(R.string.ws_url_base) + "/payments/methods/"+id+"/verify", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonResponse) {

                // Success records the confirmation events, shows the server message and closes the
                // screen. A parse failure also closes it.
                try {
                    ((ApplicationFleck)getApplication()).sendMixPanelEvent("Payout Method Confirmation Sent","","");
                    Utils.sendAnalyticsEvent(getApplication(),"Payout","Payout Method Confirmation Sent","","");
                    MaterialProgressbar.dismiss();
                    Gson gson = new GsonBuilder().create();
                    generic_response response = gson.fromJson(jsonResponse.toString(), generic_response.class);
                    Toast.makeText(PayoutDepositsSynapsepay.this.getApplicationContext(), response.get_message(),
                            Toast.LENGTH_LONG).show();
                    finish();
                } catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                    e.printStackTrace();
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                enableComponents(true);
                MaterialProgressbar.dismiss();
                try {
                    Gson gson = new GsonBuilder().create();
                    generic_response response = gson
                            .fromJson(errorResponse.toString(), generic_response.class);

                    SnackbarManager.show(com.nispok.snackbar.Snackbar.with(getApplicationContext()).text(response.get_message())
                            .type(SnackbarType.MULTI_LINE).actionLabel(getString(R.string.ok))
                            .duration(com.nispok.snackbar.Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(com.nispok.snackbar.Snackbar snackbar) {
                                    snackbar.dismiss();
                                }
                            }), PayoutDepositsSynapsepay.this);


                } catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }
                // When Http response code is '401'
                if (statusCode == 401) {
                    // Logout from the app
                    appPreferences.logout();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Status", "canceled");
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                enableComponents(true);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(Snackbar.with(getApplicationContext())
                        .text(getString(R.string.internal_error_server)).type(SnackbarType.MULTI_LINE)
                        .actionLabel(getString(R.string.ok))
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        }), PayoutDepositsSynapsepay.this);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                enableComponents(true);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(Snackbar.with(getApplicationContext())
                        .text(getString(R.string.internal_error_server)).type(SnackbarType.MULTI_LINE)
                        .actionLabel(getString(R.string.ok))
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        }), PayoutDepositsSynapsepay.this);
            }
        });
    }


    /**
     * This function disables and enables all the components of the layout
     */
    private void enableComponents(boolean enabled) {
        // Enables or disables every input, both spinners and both document buttons together.
        // Disabling also hides Save, so a locked form cannot be submitted. false is passed after a
        // successful save or an approved load, and true for a non-approved load or a failed
        // verify.
        etFirstName.setEnabled(enabled);
        etLastName.setEnabled(enabled);
        etType.setEnabled(enabled);
        etClass.setEnabled(enabled);
        etRouting.setEnabled(enabled);
        etAccount.setEnabled(enabled);
        etSSN.setEnabled(enabled);
        etZipCode.setEnabled(enabled);
        etAddress.setEnabled(enabled);
        etDateBirth.setEnabled(enabled);
        etCompanyName.setEnabled(enabled);
        btnAddPhoto.setEnabled(enabled);
        btnEinletter.setEnabled(enabled);
        if (!enabled)
            btnSave.setVisibility(View.GONE);
        else
            btnSave.setVisibility(View.VISIBLE);
    }


    /**
     * Creates an empty, uniquely named ".jpg" file in the public Pictures directory for the camera
     * to fill. The prefix is "JPEG_" plus a yyyyMMdd_HHmmss timestamp plus "_", and createTempFile
     * adds characters so calls within the same second do not clash. An IOException goes to the
     * caller, which then skips launching the camera.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save the path to read the photo in onActivityResult
        mCurrentPhotoPath = image.getAbsolutePath();
        // The path stored just above is the only link between this file and the camera result in
        // onActivityResult.
        return image;
    }

    /**
     * Sets the back arrow drawable as home indicator, icon and logo, then replaces the title with
     * the centered custom view. It needs the support action bar of the theme and is called when
     * the options menu is created.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_previous_50);
        actionBar.setIcon(R.drawable.ic_action_previous_50);
        actionBar.setLogo(R.drawable.ic_action_previous_50);
        actionBar.setDisplayUseLogoEnabled(true);
        ActionBarCenterTitle(actionBar);

    }


    /**
     * Inflates action_bar_title, centers it with WRAP_CONTENT width and MATCH_PARENT height, sets
     * the Gotham Medium asset font and the screen title, and hides the default title. Any
     * exception, such as a missing font asset, is only logged and leaves the bar unchanged.
     */
    public void ActionBarCenterTitle(ActionBar actionBar) {
        try {
            View viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(// Center the textview in the
                    // ActionBar !
                    ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            TextView MyTitle = (TextView) viewActionBar.findViewById(R.id.MyTitle);
            Typeface face = Typeface
                    .createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(face);
            actionBar.setCustomView(viewActionBar, params);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The transparent color resource as icon hides the icon that restoreActionBar set
            // earlier.
            actionBar.setIcon(R.color.caldroid_transparent);
            actionBar.setHomeButtonEnabled(true);
            MyTitle.setText(title);
        } catch (Exception e) {
            Utils.log("" + e.toString());
        }
    }


    /**
     * Closes the screen without setting a result, so the caller receives the default canceled
     * result.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Inflates the menu with only a delete action, and applies the action bar setup each time the
     * menu is created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.delete_only, menu);
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Delete runs only when payment has a first entry with a non-empty id, otherwise a "nothing to
     * delete" toast appears. Home closes the screen, and other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Action Delete
        if (id == R.id.action_delete) {
            if(payment!=null && payment.get_data()!=null && payment.get_data().length>0 && !payment.get_data()[0].getId().equals(""))
                invokeWS_DeletePaymentsDeposits(payment.get_data()[0].getId());
            else {
                Toast.makeText(getApplicationContext(), getString(R.string.nothing_delete), Toast.LENGTH_LONG)
                        .show();
            }
        }
        // HomeButton
        else if (id == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        // true marks delete and home as handled here.
        return true;
    }


    /**
     * Wraps the base context with Calligraphy so the font attributes in the layouts take effect.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Only forwards to the superclass. Requests already sent keep running, and their callbacks
     * still update this activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

}
