/*
 * Holds a message and an array of deposit rows whose extra_data describes a bank account and its
 * holder. The outer class and the static _dataEntity follow the same ten-String layout as the
 * other deposit holders. The difference is the inner Extra_dataEntity, which keeps twelve String
 * fields: account class, number, type and routing number, node type, holder first and last name,
 * company name, birthday, address, zip and the last four SSN digits. No field is parsed, validated
 * or masked: values are stored and returned as the exact strings set, and unset fields read as
 * null.
 */
package com.mitetro.Beans;

public class PaymentDepositsSynapsepay {

    /**
     * Same shape as the other holders: a reference to the array, null until set_data.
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
     * Static, so rows can be created on their own; only Extra_dataEntity below needs an enclosing
     * row.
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
         * Null until set, so check it before reading any account field from it.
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
         * Inner class: an instance needs an enclosing _dataEntity and is created as row.new
         * Extra_dataEntity(). Accessors are declared in a different order from the fields, so look
         * members up by name rather than by position.
         */
        public class Extra_dataEntity {

            private String account_class;
            private String account_num;
            private String last_name;
            private String company_name;
            /**
             * A String with no date parsing, so whatever format is set is the format returned.
             */
            private String birthday;
            /**
             * Kept as text, which preserves leading zeros that a numeric type would drop; for
             * example, "02134" stays "02134".
             */
            private String zip;
            private String first_name;
            private String address;
            /**
             * Stored as set; nothing here trims a longer value down to four characters or checks
             * that it holds digits.
             */
            private String ssn_last4;
            /**
             * Text rather than a number, so a leading zero is kept.
             */
            private String routing_num;
            /**
             * Like account_type and account_class, a free String with no fixed set of allowed
             * values enforced here.
             */
            private String node_type;
            private String account_type;

            public String getBirthday() {
                return birthday;
            }

            public void setBirthday(String birthday) {
                this.birthday = birthday;
            }

            public String getZip() {
                return zip;
            }

            public void setZip(String zip) {
                this.zip = zip;
            }

            public String getFirst_name() {
                return first_name;
            }

            public void setFirst_name(String first_name) {
                this.first_name = first_name;
            }

            public String getAddress() {
                return address;
            }

            public void setAddress(String address) {
                this.address = address;
            }

            public String getSsn_last4() {
                return ssn_last4;
            }

            public void setSsn_last4(String ssn_last4) {
                this.ssn_last4 = ssn_last4;
            }

            public String getAccount_class() {
                return account_class;
            }

            public void setAccount_class(String account_class) {
                this.account_class = account_class;
            }

            public String getLast_name() {
                return last_name;
            }

            public void setLast_name(String last_name) {
                this.last_name = last_name;
            }

            public String getAccount_num() {
                return account_num;
            }

            public void setAccount_num(String account_num) {
                this.account_num = account_num;
            }

            public String getRouting_num() {
                return routing_num;
            }

            public void setRouting_num(String routing_num) {
                this.routing_num = routing_num;
            }

            public String getNode_type() {
                return node_type;
            }

            public void setNode_type(String node_type) {
                this.node_type = node_type;
            }

            public String getAccount_type() {
                return account_type;
            }

            public void setAccount_type(String account_type) {
                this.account_type = account_type;
            }

            public String getCompany_name() {
                return company_name;
            }

            public void setCompany_name(String company_name) {
                this.company_name = company_name;
            }
        }
    }
}
