/*
 * Shows one validation prompt for the values passed in the launch intent: either an app-update
 * dialog, or a terms or privacy dialog whose text is first downloaded from the given url. onCreate
 * reads the req, version, url and actions extras. The "app_version" action opens the update dialog
 * at once; any other action shows a blocking progress dialog and runs RetrieveContentTask, whose
 * onPostExecute picks the dialog from actions. Each dialog reports back through onDismiss, which
 * calls close to decide whether only this screen ends or the whole app exits.
 */
package com.mitetro.Activities;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.CustomClass.MyDialogInterface;
import com.mitetro.Fragments.PrivacyPolicyDialog;
import com.mitetro.Fragments.TermsConditionsDialog;
import com.mitetro.Fragments.UpdateAppDialog;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.splunk.mint.Mint;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class ValidationsMain extends AppCompatActivity implements MyDialogInterface.OnDismissListener{
    AppPreferences appPreferences;
    /**
     * True when the prompt is mandatory; close uses it to make a refusal exit the app, and the
     * show paths use it to set the REQUIRE_* preference flags.
     */
    boolean req=false;
    String version,url,actions;
    MaterialDialog MaterialProgressbar;

    /**
     * Empty defaults let the equals checks in onCreate and onPostExecute run without a null check
     * when the intent carries no extras.
     */
    public ValidationsMain() {
        this.version="";
        this.url="";
        this.actions="";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("ValidationsMain.onCreate");
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            req=extras.getBoolean("req",false);
            version=extras.getString("version","");
            url=extras.getString("url","");
            actions=extras.getString("actions","");
            Utils.log("req: "+req);
            Utils.log("version: "+version);
            Utils.log("url: "+url);
            Utils.log("actions: "+actions);

            // If any of the three values is missing there is nothing to show, so the activity is
            // asked to finish.
            if(version.equals("") || url.equals("") || actions.equals("")) {
                Utils.log("finish");
                finish();
            }
        }
        setContentView(R.layout.activity_validations_main);
        appPreferences = new AppPreferences(this);
        // Non-cancelable spinner covering the content download; it is dismissed at the start of
        // onPostExecute.
        MaterialProgressbar= new MaterialDialog.Builder(this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0).build();

        // For an app update, url is handed straight to the dialog; for the other actions it is the
        // address of the text to download.
        if(actions.equals("app_version")){
            showUpdateApp(req,version,url);
        }
        else{
            MaterialProgressbar.show();
            new RetrieveContentTask().execute();
        }
    }

    public void showUpdateApp(boolean req,String version,String url){
        try {
            if(req){
                appPreferences.setBoolean("REQUIRE_UPDATE",true);
            }
            DialogFragment loadingDialog = UpdateAppDialog.create(url,req,version);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(loadingDialog, "showUpdateApp");
            // Allowing state loss lets the dialog be added even after the activity state has been
            // saved.
            transaction.commitAllowingStateLoss();
        }
        catch (Exception ex){
            ex.printStackTrace();
            Mint.logExceptionMessage("level", "Show Dialog (UpdateApp)", ex);
        }
    }

    /**
     * respond is the user's answer; a mandatory prompt answered false or backed out of clears and
     * exits the app, while an optional one only closes this screen.
     */
    public void close(boolean respond){

        if(req){
            Utils.log("Es requerido actualizar");
            if(!respond){
                Utils.log("No acepto actualizar");
                Utils.clearAndExit(getApplicationContext());
            }
            finish();
        }
        else{
            Utils.log("No requerido actualizar");
            finish();
        }

    }

    /**
     * super is not called, so no instance state is saved for this screen.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDismiss(DialogInterface dialog, boolean respond) {
        this.close(respond);
    }

    @Override
    public void onDismiss(DialogInterface dialog, String from) {

    }

    @Override
    public void onBackPressed() {
        // Back counts as refusing, so for a mandatory prompt it exits the app.
        close(false);
    }

    class RetrieveContentTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... voids) {
            String policy_content="";
            try {
                StringBuilder buf = new StringBuilder();
                URL terms = new URL(url);
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(terms.openStream()));
                String str;
                // readLine() strips line terminators, so a newline is re-added after each line.
                try {
                    while ((str = in.readLine()) != null) {
                        buf.append(str).append('\n');
                    }
                } finally {
                    in.close();
                }
                policy_content=buf.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any failure while opening or reading the url leaves policy_content empty, so the
            // dialog is still shown, with empty text.
            return policy_content;
        }

        protected void onPostExecute(String content) {
            MaterialProgressbar.dismiss();
            // The action strings must match the ones the pull service sends; the policy one is
            // "privacy_version".
            if(actions.equals("terms_version")){
                Utils.log("showUpdateTerms");

                try {
                    if(req){
                        appPreferences.setBoolean("REQUIRE_TERM",true);
                    }
                    DialogFragment loadingDialog = TermsConditionsDialog.create(content,req,version);
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.add(loadingDialog, "showUpdateTerms");
                    transaction.commitAllowingStateLoss();
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    Mint.logExceptionMessage("level", "Show Dialog (TermsConditions)", ex);
                }

            }
            else if(actions.equals("privacy_version")){
                Utils.log("showUpdatePrivacy");
                try {
                    if(req){
                        appPreferences.setBoolean("REQUIRE_POLICY",true);
                    }
                    DialogFragment loadingDialog = PrivacyPolicyDialog.create(content,req,version);
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.add(loadingDialog, "showUpdatePrivacy");
                    transaction.commitAllowingStateLoss();
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    Mint.logExceptionMessage("level", "Show Dialog (PrivacyPolicy)", ex);
                }

            }
            else{
                // An unknown action has no dialog, so the screen closes.
                Utils.log("finish");
                finish();
            }
        }
    }
}
