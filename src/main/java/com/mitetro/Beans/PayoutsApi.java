/*
 * Holds a message and an array of payout records. Each record has country, user, carrier, type,
 * status and approval strings, an id, a default flag and an untyped extra_data. Compared with the
 * deposit holders, rows here add country and is_default and drop status_detail, and extra_data is
 * declared Object so it can hold any value set on it. _dataEntity is an inner class, so each row
 * is tied to an enclosing PayoutsApi instance.
 */
package com.mitetro.Beans;

public class PayoutsApi {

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
     * Inner class: direct construction needs an outer object, as in payouts.new _dataEntity().
     */
    public class _dataEntity {
        private String country;
        private String approved;
        private String carrier;
        private String created;
        private String status;
        private String status_msg;
        private String user;
        private String ptype;
        private String carrier_id;
        /**
         * Declared Object, so callers must check its runtime type with instanceof before casting
         * it to anything specific.
         */
        private Object extra_data;
        /**
         * Primitive: reads false until set, so an unset flag and an explicit false look the same.
         */
        private boolean is_default;
        private String id;

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        /**
         * The getter name repeats the field's "is" prefix, giving isIs_default.
         */
        public boolean isIs_default() {
            return is_default;
        }

        public void setIs_default(boolean is_default) {
            this.is_default = is_default;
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

        public void setExtra_data(Object extra_data) {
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

        public Object getExtra_data() {
            return extra_data;
        }
    }
}
