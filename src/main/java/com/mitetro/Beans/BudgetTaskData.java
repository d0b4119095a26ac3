/*
 * Carries one budget task as a set of optional steps. Each step has a Boolean flag followed by the
 * strings it needs: creating a user, registering a vehicle, adding a payment method, requesting a
 * charge and accepting a budget. The object travels as JSON: toString writes the fields with Gson,
 * and toObject parses such a string and copies each parsed field onto this instance. Most fields
 * start with non-null defaults, so a fresh object carries empty strings and false flags rather
 * than nulls for most keys.
 */
package com.mitetro.Beans;

import com.google.gson.Gson;

public class BudgetTaskData {
    /**
     * The boxed Boolean flags start at false, so getters return false rather than null unless a
     * caller or parsed JSON stores null explicitly.
     */
    Boolean createUser = false;
    String user_email = "";

    Boolean createVehicle = false;
    String vehiclePlate = "";
    String vehicleType = "";

    Boolean createPayment = false;
    String paymentNonce = "";
    /**
     * paymentCType, paymentCountry and paymentTitle have no initializer and stay null until set,
     * unlike the other strings, which start empty.
     */
    String paymentCType;
    String paymentCountry;
    String paymentTitle;
    /**
     * Kept as an int rather than a Boolean; it defaults to 1, the only numeric default in the
     * class.
     */
    int paymentIsDefault = 1;

    Boolean requestCharge = false;
    String requestDescription = "";
    String requestAmount = "";
    String requestCurrency = "";

    /**
     * acceptBudget is the one step flag that starts true; every other step flag starts false.
     */
    Boolean acceptBudget = true;
    String budgetId= "";
    String budgetChargeMethod = "";
    String budgetVehicle = "";
    String budgetChargeToken = "";

    public Boolean getCreateUser() {
        return createUser;
    }

    public void setCreateUser(Boolean createUser) {
        this.createUser = createUser;
    }

    public String getUser_email() {
        return user_email;
    }

    public void setUser_email(String user_email) {
        this.user_email = user_email;
    }

    public Boolean getCreateVehicle() {
        return createVehicle;
    }

    public void setCreateVehicle(Boolean createVehicle) {
        this.createVehicle = createVehicle;
    }

    public String getVehiclePlate() {
        return vehiclePlate;
    }

    public void setVehiclePlate(String vehiclePlate) {
        this.vehiclePlate = vehiclePlate;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public Boolean getCreatePayment() {
        return createPayment;
    }

    public void setCreatePayment(Boolean createPayment) {
        this.createPayment = createPayment;
    }

    public String getPaymentNonce() {
        return paymentNonce;
    }

    public void setPaymentNonce(String paymentNonce) {
        this.paymentNonce = paymentNonce;
    }

    public String getPaymentCType() {
        return paymentCType;
    }

    public void setPaymentCType(String paymentCType) {
        this.paymentCType = paymentCType;
    }

    public String getPaymentCountry() {
        return paymentCountry;
    }

    public void setPaymentCountry(String paymentCountry) {
        this.paymentCountry = paymentCountry;
    }

    public String getPaymentTitle() {
        return paymentTitle;
    }

    public void setPaymentTitle(String paymentTitle) {
        this.paymentTitle = paymentTitle;
    }

    public int getPaymentIsDefault() {
        return paymentIsDefault;
    }

    public void setPaymentIsDefault(int paymentIsDefault) {
        this.paymentIsDefault = paymentIsDefault;
    }

    public Boolean getAcceptBudget() {
        return acceptBudget;
    }

    public void setAcceptBudget(Boolean acceptBudget) {
        this.acceptBudget = acceptBudget;
    }

    public String getBudgetId() {
        return budgetId;
    }

    public void setBudgetId(String budgetId) {
        this.budgetId = budgetId;
    }

    public String getBudgetChargeMethod() {
        return budgetChargeMethod;
    }

    public void setBudgetChargeMethod(String budgetChargeMethod) {
        this.budgetChargeMethod = budgetChargeMethod;
    }

    public String getBudgetVehicle() {
        return budgetVehicle;
    }

    public void setBudgetVehicle(String budgetVehicle) {
        this.budgetVehicle = budgetVehicle;
    }

    public String getBudgetChargeToken() {
        return budgetChargeToken;
    }

    public void setBudgetChargeToken(String budgetChargeToken) {
        this.budgetChargeToken = budgetChargeToken;
    }

    public Boolean getRequestCharge() {
        return requestCharge;
    }

    public void setRequestCharge(Boolean requestCharge) {
        this.requestCharge = requestCharge;
    }

    public String getRequestDescription() {
        return requestDescription;
    }

    public void setRequestDescription(String requestDescription) {
        this.requestDescription = requestDescription;
    }

    public String getRequestAmount() {
        return requestAmount;
    }

    public void setRequestAmount(String requestAmount) {
        this.requestAmount = requestAmount;
    }

    public String getRequestCurrency() {
        return requestCurrency;
    }

    public void setRequestCurrency(String requestCurrency) {
        this.requestCurrency = requestCurrency;
    }

    /**
     * By default Gson leaves out null fields, so the three unset payment strings do not appear in
     * the output at all.
     */
    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Parses into a temporary instance first and copies only after parsing succeeds, so malformed
     * JSON leaves this object unchanged. Null or empty text is ignored entirely.
     */
    public void toObject(String text) {
        if (text != null && !text.isEmpty()) {
            try {
                Gson gson = new Gson();
                // Gson builds the instance through the class's no-argument constructor, so keys
                // absent from text take the declared defaults, not this object's current values. A
                // partial JSON string therefore resets every field it does not mention.
                BudgetTaskData instance = gson.fromJson(text, BudgetTaskData.class);
                // Each field is copied by hand, so a field added to the class must also be added
                // to this list, or toObject will keep its old value.
                createUser = instance.createUser;
                user_email = instance.user_email;
                createVehicle = instance.createVehicle;
                vehiclePlate = instance.vehiclePlate;
                vehicleType = instance.vehicleType;
                createPayment = instance.createPayment;
                paymentNonce = instance.paymentNonce;
                paymentCType = instance.paymentCType;
                paymentCountry = instance.paymentCountry;
                paymentTitle = instance.paymentTitle;
                paymentIsDefault = instance.paymentIsDefault;
                requestCharge = instance.requestCharge;
                acceptBudget = instance.acceptBudget;
                budgetId = instance.budgetId;
                budgetChargeMethod = instance.budgetChargeMethod;
                budgetVehicle = instance.budgetVehicle;
                budgetChargeToken = instance.budgetChargeToken;
                requestDescription = instance.requestDescription;
                requestAmount = instance.requestAmount;
                requestCurrency = instance.requestCurrency;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
