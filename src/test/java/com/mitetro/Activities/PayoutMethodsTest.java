/*
 * Drives PayoutList and the payout forms it opens under Robolectric. Payout methods are seeded and
 * checked through backend calls made with the token of a user registered fresh in setUp.
 * openList() sets the account country and builds the list that row(), makeDefault(), form() and
 * save() read, so it must run first. form() pauses the list while a form is open and save()
 * resumes it, which reloads the list once the form finishes. Saved results are read from GET
 * /payments/methods by kind, not only from the screens.
 */
package com.mitetro.Activities;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.R;
import com.mitetro.TestBackend;
import com.mitetro.Utils.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The owner's payout methods: the list (the backend's catalogue, default, delete) and each kind's form, opened from it. */
@RunWith(RobolectricTestRunner.class)
public class PayoutMethodsTest {

    private Application app;
    private String token;
    /**
     * Controller of the open PayoutList. openList() sets it, and it is paused and resumed around
     * each form.
     */
    private ActivityController<PayoutList> list;

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test registers its own user, so no payout method is saved when a test starts.
        token = TestBackend.register("payee", "en").getString("accesstoken");
        new AppPreferences(app).setString("TOKEN", token);
    }

    @Test
    public void listShowsTheCatalogueMakesADefaultAndForgetsADeletedMethod() throws Exception {
        // Two methods are saved up front for Paraguay, PAYPAL_EMAIL first.
        TestBackend.ok("POST", "/payments/methods", token, "carrier", "paypal", "ptype", "PAYPAL_EMAIL", "country", "PY",
                "extra_data", "{\"identifier\":\"payee@example.com\"}");
        String bank = TestBackend.ok("POST", "/payments/methods", token, "carrier", "fleck", "ptype", "FLECK_BANK_ACCOUNT", "country",
                "PY", "extra_data", "{\"first_name\":\"Ana\",\"last_name\":\"Ruiz\",\"bank_name\":\"Itau\",\"account_class\":"
                        + "\"CHECKING\",\"account_num\":\"99887766\"}").getJSONObject("_data").getString("id");
        openList("PY");
        // The catalogue's methods for Paraguay, one row each; the first saved is the default.
        assertEquals(2, list().getAdapter().getCount());
        assertTrue(isDefault("PAYPAL_EMAIL"));

        makeDefault("FLECK_BANK_ACCOUNT");
        TestBackend.waitFor("default moved", () -> isDefault("FLECK_BANK_ACCOUNT") && !isDefault("PAYPAL_EMAIL"));
        // The backend agrees with the screen after the move.
        assertTrue(method("FLECK_BANK_ACCOUNT").getBoolean("is_default"));

        // PayPal, approved, opens locked; its menu deletes it and the list forgets it.
        Activity paypal = form("PAYPAL_EMAIL");
        TestBackend.waitFor("locked form", () -> paypal.findViewById(R.id.btnSave).getVisibility() == View.GONE);
        // The wait below ends once the form finishes after the delete.
        shadowOf(paypal).clickMenuItem(R.id.action_delete);
        TestBackend.waitFor("deleted", paypal::isFinishing);
        // Resuming the list after the form closes makes it reload.
        list.resume();
        // The deleted method's row offers to add one again.
        TestBackend.waitFor("list reloaded", () -> shadowOf(((ImageButton) row("PAYPAL_EMAIL").findViewById(R.id.btnSetting))
                .getDrawable()).getCreatedFromResId() == R.drawable.ic_action_content_add);
        JSONArray left = TestBackend.ok("GET", "/payments/methods", token).getJSONArray("_data");
        // Count and id are joined in one string: exactly one method is left, and it is the bank
        // account saved at the start.
        assertEquals("1:" + bank, left.length() + ":" + left.getJSONObject(0).getString("id"));
    }

    @Test
    public void paypalAndBraintreeFormsSaveTheirKind() throws Exception {
        openList("US");
        Activity paypal = form("PAYPAL_EMAIL");
        fill(paypal, R.id.etIdentifier, "payee@example.com");
        save(paypal);
        assertEquals("payee@example.com", method("PAYPAL_EMAIL").getJSONObject("extra_data").getString("identifier"));

        Activity bank = form("BTREE_BANK_ACCOUNT");
        // The birth date is typed month first here.
        fill(bank, R.id.etFirstName, "Pat", R.id.etLastName, "Lee", R.id.etEmail, "pat@example.com", R.id.etPhone, "5105550100",
                R.id.etDateBirth, "04/15/1980", R.id.etAddress, "1 Elm St", R.id.etCity, "Berkeley", R.id.etState, "CA",
                R.id.etZipCode, "94704", R.id.etAccount, "123456789", R.id.etRouting, "071000013");
        ((CheckBox) bank.findViewById(R.id.chkTerms)).setChecked(true);
        save(bank);
        JSONObject saved = method("BTREE_BANK_ACCOUNT").getJSONObject("extra_data");
        // 04/15/1980, typed month first, is saved as 1980-04-15 under individual.date_of_birth.
        assertEquals("1980-04-15", saved.getJSONObject("individual").getString("date_of_birth"));

        Activity venmo = form("VENMO_EMAIL");
        fill(venmo, R.id.etFirstName, "Pat", R.id.etLastName, "Lee", R.id.etEmail, "pat@venmo.example.com");
        ((CheckBox) venmo.findViewById(R.id.chkTerms)).setChecked(true);
        save(venmo);
        // This kind nests the email under funding in extra_data.
        assertEquals("pat@venmo.example.com", method("VENMO_EMAIL").getJSONObject("extra_data").getJSONObject("funding").getString("email"));
        // Saved, it shows on its catalogue row like the others and can be made the default.
        TestBackend.waitFor("venmo shown saved", () -> shadowOf(((ImageButton) row("VENMO_EMAIL").findViewById(R.id.btnSetting))
                .getDrawable()).getCreatedFromResId() == R.drawable.ic_action_settings_50);
        makeDefault("VENMO_EMAIL");
        TestBackend.waitFor("venmo the default", () -> isDefault("VENMO_EMAIL"));
    }

    @Test
    public void fleckBankTransferFormSavesIt() throws Exception {
        openList("PY");
        Activity fleck = form("FLECK_BANK_ACCOUNT");
        fill(fleck, R.id.etFirstName, "Ana", R.id.etLastName, "Ruiz", R.id.etBankName, "Banco Familiar", R.id.etAccount, "99887766");
        ((Spinner) fleck.findViewById(R.id.etClass)).setSelection(1);
        save(fleck);
        assertEquals("SAVINGS", method("FLECK_BANK_ACCOUNT").getJSONObject("extra_data").getString("account_class"));
    }

    @Test
    public void catalogueMethodFormIsBuiltFromItsSchemaAndShownLockedOnceApproved() throws Exception {
        openList("MX");
        Activity custom = form("MX_CLABE");
        // This kind's inputs are found by type inside layoutForm, in layout order. The first text
        // field is saved as holder, the first spinner as bank and the second text field as clabe.
        List<View> texts = views(custom.findViewById(R.id.layoutForm), EditText.class, new ArrayList<View>());
        ((EditText) texts.get(0)).setText("Ana Ruiz");
        ((Spinner) views(custom.findViewById(R.id.layoutForm), Spinner.class, new ArrayList<View>()).get(0)).setSelection(2);
        ((EditText) texts.get(1)).setText("012345678901234567");
        save(custom);
        JSONObject saved = method("MX_CLABE").getJSONObject("extra_data");
        assertEquals("Ana Ruiz", saved.getString("holder"));
        assertEquals("Santander", saved.getString("bank"));
        assertEquals("012345678901234567", saved.getString("clabe"));
        // Opening the saved method again shows its holder value in a disabled field.
        Activity again = form("MX_CLABE");
        EditText holder = (EditText) views(again.findViewById(R.id.layoutForm), EditText.class, new ArrayList<View>()).get(0);
        assertEquals("Ana Ruiz", holder.getText().toString());
        assertFalse(holder.isEnabled());
    }

    @Test
    public void usBankAccountIsApprovedOnceTheIdentityQuestionsAreAnswered() throws Exception {
        openList("US");
        Activity ach = form("SYNAPSEPAY_ACH");
        // Here the birth date is typed day first, 15/04/1980, and is read back below as birthday
        // 04/15/1980.
        fill(ach, R.id.etFirstName, "Pat", R.id.etLastName, "Lee", R.id.etRouting, "071000013", R.id.etAccount, "123456789",
                R.id.etSSN, "6789", R.id.etAddress, "1 Elm St", R.id.etZipCode, "94704", R.id.etDateBirth, "15/04/1980");
        ach.findViewById(R.id.btnAddPhoto).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).setSelectedIndex(0); // a driver license, from the gallery
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // After the document choice, the form starts a picker for a result. The test answers with
        // the JPEG made by photo().
        Intent pick = shadowOf(ach).getNextStartedActivityForResult().intent;
        shadowOf(ach).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo()));
        ach.findViewById(R.id.btnSave).performClick();
        // The first of three identity questions carries "(1/3)" in its title. Until the questions
        // are answered, the method stays PENDING.
        TestBackend.waitFor("identity questions", () -> ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString().startsWith("(1/3)"));
        assertEquals("PENDING", method("SYNAPSEPAY_ACH").getString("status"));
        List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
        // The last three shown dialogs are the questions, walked from the newest back. For each,
        // the item equal to a value already typed into the form is selected: the ZIP code, the
        // birth year, or otherwise the SSN digits.
        for (int i = shown.size() - 1; i >= shown.size() - 3; i--) {
            MaterialDialog question = (MaterialDialog) shown.get(i);
            String title = question.getTitleView().getText().toString();
            String right = title.contains("ZIP") ? "94704" : title.contains("year") ? "1980" : "6789";
            for (int k = 0; k < question.getListView().getAdapter().getCount(); k++)
                if (right.equals(String.valueOf(question.getListView().getAdapter().getItem(k))))
                    question.setSelectedIndex(k);
            question.getActionButton(DialogAction.POSITIVE).performClick();
        }
        // The form finishes after the last answer, and the method then reads APPROVED.
        TestBackend.waitFor("verified", ach::isFinishing);
        assertEquals("APPROVED 04/15/1980", method("SYNAPSEPAY_ACH").getString("status") + " "
                + method("SYNAPSEPAY_ACH").getJSONObject("extra_data").getString("birthday"));
    }

    private void openList(String country) {
        // ACCOUNT_COUNTRY decides which catalogue rows the list offers.
        new AppPreferences(app).setString("ACCOUNT_COUNTRY", country);
        list = Robolectric.buildActivity(PayoutList.class).setup();
        // Ready once the container is visible and an adapter is set.
        TestBackend.waitFor("payout list", () -> list.get().findViewById(R.id.main_container).getVisibility() == View.VISIBLE
                && list().getAdapter() != null);
    }

    /** Taps the row and chooses "set as default" in the sheet it opens. */
    private void makeDefault(String ptype) {
        row(ptype).performClick();
        // Clicks every TextView in the latest dialog whose text equals menu_set_default.
        for (View item : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, new ArrayList<View>()))
            if (((TextView) item).getText().toString().equals(app.getString(R.string.menu_set_default)))
                item.performClick();
    }

        private boolean isDefault(String ptype) {
        // A default row shows chkDefault.
        return row(ptype).findViewById(R.id.chkDefault).getVisibility() == View.VISIBLE;
    }

    private ListView list() {
        return (ListView) list.get().findViewById(R.id.list);
    }

    /** The row of the given kind (its button carries the kind). */
    private View row(String ptype) {
        ListView l = list();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            // Rows are built afresh from the adapter, so rows off screen are found too.
            View v = l.getAdapter().getView(i, null, l);
            if (ptype.equals(v.findViewById(R.id.btnSetting).getTag()))
                return v;
        }
        // Fails with the kind in the message when the catalogue has no such row.
        throw new IllegalStateException("no row " + ptype);
    }

    /** Taps the row's add/settings button and starts the form the list asked for. */
    @SuppressWarnings("unchecked")
    private Activity form(String ptype) throws Exception {
        row(ptype).findViewById(R.id.btnSetting).performClick();
        // Robolectric only records the started activity, so it is built below from the class named
        // in the Intent.
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        // The list is paused while the form is shown, so save() can resume it and make it reload.
        list.pause();
        Activity form = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        TestBackend.waitFor("form loaded", () -> form.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        return form;
    }

    private static void fill(Activity a, Object... idsAndTexts) {
        // Arguments come in id and text pairs; an odd count throws at the last id.
        for (int i = 0; i < idsAndTexts.length; i += 2)
            ((EditText) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
    }

    private void save(Activity form) {
        form.findViewById(R.id.btnSave).performClick();
        // Waits until the form finishes, then resumes the list.
        TestBackend.waitFor("saved", form::isFinishing);
        list.resume();
    }

    private JSONObject method(String ptype) throws Exception {
        // Answers the first saved method of that ptype, or fails if none is saved.
        JSONArray all = TestBackend.ok("GET", "/payments/methods", token).getJSONArray("_data");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("ptype").equals(ptype))
                return all.getJSONObject(i);
        throw new AssertionError("no saved " + ptype);
    }

    /** A view tree's views of one kind, in layout order. */
    private static List<View> views(View v, Class<?> kind, List<View> found) {
        // Each view is added before its children, which keeps the list in layout order.
        if (kind.isInstance(v))
            found.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            views(((ViewGroup) v).getChildAt(i), kind, found);
        return found;
    }

    private Uri photo() throws Exception {
        File f = new File(app.getCacheDir(), "license.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Writes a 1000 by 750 bitmap as a JPEG at quality 90 to the cache dir. The file URI
            // is handed back as the picked image.
            Bitmap.createBitmap(1000, 750, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(f);
    }
}
