/*
 * Describes one saved payment method and derives display data from its ctype: a title, an icon
 * resource, whether it is shown, and whether it accepts a currency according to a JSON setting
 * read from the local database. The derived methods switch on ctype, which must be non-null there,
 * because a switch on a null String throws NullPointerException.
 */
package com.mitetro.Beans;

import com.mitetro.ApplicationFleck;
import com.mitetro.R;
import com.mitetro.SQLite.DatabaseHandler;
import com.mitetro.Utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentDataEntity {

    private String id;
    private String approved;
    private String created;
    private String status;
    private String status_msg;
    private String carrier;
    /**
     * Read by both isIs_default and is_default, which return the same value.
     */
    private boolean is_default;
    private String ctype;
    private String user;
    private String carrier_id;
    private PaymentExtraData extra_data;
    private String title;
    private String country;

    public void setId(String id) {
        this.id = id;
    }

    public void setApproved(String approved) {
        this.approved = approved;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatus_msg(String status_msg) {
        this.status_msg = status_msg;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setIs_default(boolean is_default) {
        this.is_default = is_default;
    }

    public void setCtype(String ctype) {
        this.ctype = ctype;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setCarrier_id(String carrier_id) {
        this.carrier_id = carrier_id;
    }

    public void setExtra_data(PaymentExtraData extra_data) {
        this.extra_data = extra_data;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getId() {
        return id;
    }

    public String getApproved() {
        return approved;
    }

    public String getCreated() {
        return created;
    }

    public String getStatus() {
        return status;
    }

    public String getStatus_msg() {
        return status_msg;
    }

    public String getCarrier() {
        return carrier;
    }

    public boolean isIs_default() {
        return is_default;
    }

    public String getCtype() {
        return ctype;
    }

    public String getUser() {
        return user;
    }

    public String getCarrier_id() {
        return carrier_id;
    }

    public PaymentExtraData getExtra_data() {
        return extra_data;
    }

    public String getCountry() {
        return country;
    }

    public boolean is_default() {
        return is_default;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A non-empty stored title wins. Otherwise PAYPAL shows the extra-data email, CREDIT_CARD
     * shows the brand followed by the localized "ending in" text and the last four digits, the two
     * wallet types show fixed names, and any other ctype yields "".
     */
    public String getTitle() {
        String tmp = "";
        if (title != null && !title.equals("")) {
            tmp = title;
        } else {
            switch (ctype) {
                case "PAYPAL":
                    tmp = "";
                    try {
                        // If the extra data is missing, the exception is swallowed and the title
                        // stays "".
                        tmp = String.format("%s", getExtra_data().getEmail());
                    } catch (Exception e) {
                    }
                    break;
                case "CREDIT_CARD":
                    try {
                        tmp = String.format("%s %s %s", getExtra_data().getBrand(), ApplicationFleck.context().getString(R.string.ending_in_text), getExtra_data().getLast4());
                    } catch (Exception e) {
                        // Reached when any call in the line above throws; it rebuilds the same
                        // title with fixed English wording in place of the localized text.
                        tmp = String.format("%s ending in %s", getExtra_data().getBrand(), getExtra_data().getLast4());
                    }
                    break;
                case "APPLE_PAY":
                    tmp = "Apple Pay";
                    break;
                case "ANDROID_PAY":
                    tmp = "Android Pay";
                    break;
            }
        }
        return tmp;
    }

    public int getImageIcon() {
        // CREDIT_CARD, APPLE_PAY and unknown ctypes keep this default icon; only PAYPAL and
        // ANDROID_PAY replace it.
        int icon = R.drawable.ic_action_credit_round;
        switch (ctype) {
            case "PAYPAL":
                icon = R.drawable.ic_paypal_letter_logo_in_a_circle;
                break;
            case "CREDIT_CARD":
                break;
            case "APPLE_PAY":
                break;
            case "ANDROID_PAY":
                icon = R.drawable.ic_android_round;
                break;
        }
        return icon;
    }

    public boolean isVisible() {
        // Only the two wallet types are hidden; every other ctype, including unknown ones, stays
        // visible.
        boolean visible = true;
        switch (ctype) {
            case "APPLE_PAY":
            case "ANDROID_PAY":
                visible = false;
                break;
            case "CREDIT_CARD":
                break;
        }
        return visible;
    }

    /**
     * The setting is expected to map each ctype to an array of currency codes, such as
     * {"CREDIT_CARD":["USD","PYG"]}, where CREDIT_CARD with "PYG" returns true; matching is exact
     * and case-sensitive.
     */
    public boolean isEnabledForCurrency(String currency) {

        // A new database handler is created on each call, and the setting is read fresh every
        // time.
        DatabaseHandler db = new DatabaseHandler(ApplicationFleck.context());
        String config = db.getRegionalGlobalVariableValueByName("charge_methods_currencies");
        Utils.log(config);
        try {
            // Invalid JSON, or a ctype missing from the map, throws here and ends in false.
            JSONObject obj = new JSONObject(config);
            JSONArray currencies = obj.getJSONArray(ctype);
            int len = currencies.length();
            for (int cont = 0; cont < len; cont++) {
                if (currencies.getString(cont).equals(currency))
                    return true;
            }
        } catch (Exception e) {
        }

        return false;

    }
}
