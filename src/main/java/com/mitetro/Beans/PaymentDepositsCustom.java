/*
 * A holder for a list of deposit records plus a message string. The outer object keeps a _message
 * and an array of _dataEntity rows, and each row keeps eleven String fields, each with a getter
 * and a setter. Nothing here converts or checks values: every field, including extra_data, is
 * stored exactly as set, and any field never set stays null.
 */
package com.mitetro.Beans;

public class PaymentDepositsCustom {

    /**
     * The array is stored and returned by reference, so changes a caller makes to its elements
     * show through get_data. It is null until set_data is called.
     */
    private _dataEntity[] _data;
    private String _message;

    public void set_message(String _message) {
        this._message = _message;
    }

    public void set_data(_dataEntity[] _data) {
        this._data = _data;
    }

    public String get_message() {
        return _message;
    }

    public _dataEntity[] get_data() {
        return _data;
    }

    /**
     * Static nested, so rows can be created without an outer PaymentDepositsCustom instance.
     * Unlike the Fleck, Paypal and Synapsepay holders in this package, extra_data here is a plain
     * String rather than a nested object.
     */
    public static class _dataEntity {

        private String status_detail;
        private String id;
        private String approved;
        private String created;
        private String status;
        private String status_msg;
        private String carrier;
        private String user;
        private String ptype;
        private String carrier_id;
        /**
         * Kept as raw text; any structure inside it is left for the caller to parse.
         */
        private String extra_data;

        public String getStatus_detail() {
            return status_detail;
        }

        public void setStatus_detail(String status_detail) {
            this.status_detail = status_detail;
        }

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

        public void setUser(String user) {
            this.user = user;
        }

        public void setPtype(String ptype) {
            this.ptype = ptype;
        }

        public void setCarrier_id(String carrier_id) {
            this.carrier_id = carrier_id;
        }

        public void setExtra_data(String extra_data) {
            this.extra_data = extra_data;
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

        public String getUser() {
            return user;
        }

        public String getPtype() {
            return ptype;
        }

        public String getCarrier_id() {
            return carrier_id;
        }

        public String getExtra_data() {
            return extra_data;
        }
    }
}
