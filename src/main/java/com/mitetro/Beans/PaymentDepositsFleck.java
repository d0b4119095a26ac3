/*
 * Holds a message and an array of deposit rows whose extra_data is a structured object rather than
 * text. The outer class stores the _message and the _data array. Each static nested _dataEntity
 * carries ten String fields plus an Extra_dataEntity with first and last name, account class,
 * account number and bank name. Reading a row's bank name takes a chain such as
 * get_data()[i].getExtra_data().getBank_name(). The array, the row or extra_data may each be null
 * when never set, so each step needs its own check.
 */
package com.mitetro.Beans;

public class PaymentDepositsFleck {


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
         * Typed as the inner class below, so it holds an Extra_dataEntity that was created from
         * some enclosing _dataEntity.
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
         * Not static: each instance is bound to an enclosing _dataEntity, so code outside must
         * create one as row.new Extra_dataEntity(). The row it is created from need not be the row
         * whose setExtra_data later receives it.
         */
        public class Extra_dataEntity {

            private String first_name;
            private String account_class;
            private String last_name;
            /**
             * Account number is a String, so leading zeros and any formatting survive unchanged.
             */
            private String account_num;
            private String bank_name;

            public String getFirst_name() {
                return first_name;
            }

            public void setFirst_name(String first_name) {
                this.first_name = first_name;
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

            public String getBank_name() {
                return bank_name;
            }

            public void setBank_name(String bank_name) {
                this.bank_name = bank_name;
            }
        }
    }
}
