/*
 * Holds the personal and bank-account details of one person or company as plain strings, filled
 * through setters and read back through matching getters. No value is checked or converted, so
 * whatever a caller stores, null included, comes back unchanged. node_type is the only field that
 * starts with a value.
 */
package com.mitetro.Beans;

public class Synapsepay {

    private String birthday;
    private String first_name;
    private String last_name;
    private String company_name;
    private String address;
    private String zip;
    /**
     * Number-like values such as zip, the SSN digits, and the account and routing numbers are kept
     * as String, so leading zeros survive where an int or long would drop them.
     */
    private String ssn_last4;
    private String account_class;
    private String account_num;
    private String routing_num;
    private String account_type;

    /**
     * Every new instance starts as "ACH-US"; setNode_type can replace it with anything, including
     * null.
     */
    private String node_type = "ACH-US";


    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setSsn_last4(String ssn_last4) {
        this.ssn_last4 = ssn_last4;
    }

    public void setAccount_class(String account_class) {
        this.account_class = account_class;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public void setAccount_num(String account_num) {
        this.account_num = account_num;
    }

    public void setRouting_num(String routing_num) {
        this.routing_num = routing_num;
    }

    public void setNode_type(String node_type) {
        this.node_type = node_type;
    }

    public void setAccount_type(String account_type) {
        this.account_type = account_type;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getZip() {
        return zip;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getAddress() {
        return address;
    }

    public String getSsn_last4() {
        return ssn_last4;
    }

    public String getAccount_class() {
        return account_class;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getAccount_num() {
        return account_num;
    }

    public String getRouting_num() {
        return routing_num;
    }

    public String getNode_type() {
        return node_type;
    }

    public String getAccount_type() {
        return account_type;
    }

    /**
     * The company_name accessors sit apart from the others but work the same way: getCompany_name
     * returns null until setCompany_name is called.
     */
    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }
}
