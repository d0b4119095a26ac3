/*
 * Holds a message and an array of deposit rows whose extra_data carries a single identifier
 * string. The layout matches the other deposit holders in this package. Here, however, both
 * _dataEntity and its Extra_dataEntity are inner (non-static) classes, so a row exists only within
 * a PaymentDepositsPaypal instance and an extra-data object only within a row.
 */
package com.mitetro.Beans;

public class PaymentDepositsPaypal {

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
     * Constructing a row directly needs an outer object, as in holder.new _dataEntity(). The row
     * keeps a hidden reference to that holder for its whole life.
     */
    public class _dataEntity {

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
         * Null until setExtra_data is called, so readers must check it before going further.
         */
        private Extra_dataEntity extra_data;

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

        public void setExtra_data(Extra_dataEntity extra_data) {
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

        public Extra_dataEntity getExtra_data() {
            return extra_data;
        }

        /**
         * Inner class as well: create it from an existing row with row.new Extra_dataEntity().
         */
        public class Extra_dataEntity {

            /**
             * Only field of the extra data. Because getExtra_data() may be null, read it as
             * row.getExtra_data() != null ? row.getExtra_data().getIdentifier() : null.
             */
            private String identifier;

            public String getIdentifier() {
                return identifier;
            }

            public void setIdentifier(String identifier) {
                this.identifier = identifier;
            }
        }
    }
}
