/*
 * Holds a response made of a message and one data entry. The entry reports, as booleans, the
 * garage, owner and payout-method flags, plus a status string. The class only stores and returns
 * these values.
 */
package com.mitetro.Beans;

public class GarageValidator {
    private GarageValidator._dataEntity _data;
    private String _message;

    public void set_message(String _message) {
        this._message = _message;
    }

    public void set_data(GarageValidator._dataEntity _data) {
        this._data = _data;
    }

    public String get_message() {
        return _message;
    }

    public GarageValidator._dataEntity get_data() {
        return _data;
    }

    /**
     * A non-static inner class, so creating one with new needs an enclosing GarageValidator. Its
     * three flags are primitives that read false when never set, while status stays null.
     */
    public class _dataEntity {
        private boolean garage;
        private boolean owner;
        private boolean payout_method;
        private String status;

        public void setPayout_method(boolean payout_method) {
            this.payout_method = payout_method;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setGarage(boolean garage) {
            this.garage = garage;
        }

        public void setOwner(boolean owner) {
            this.owner = owner;
        }

        public boolean isPayout_method() {
            return payout_method;
        }

        public String getStatus() {
            return status;
        }

        public boolean isGarage() {
            return garage;
        }

        public boolean isOwner() {
            return owner;
        }
    }
}
