package com.mitetro.Beans;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * A price quote from /budgets (and a reservation extension): prices are text, times are server
 * strings "dd/MM/yyyy HH:mm:ss".
 */
public class BudgetResponse {
    private String _message;
    private _dataEntity _data;

    public _dataEntity get_data() {
        return _data;
    }

    public static class _dataEntity {
        private String id;
        private String currency;
        private String price;
        private String price_perhour;
        private String price_monthly;
        private String start_time;
        private String end_time;
        private String period;
        /**
         * Only checked for null; the server may send an id or an object.
         */
        private Object vehicle;
        private Object charge_method;
        /**
         * Kept as a JSON tree, so the server may send the object itself or its JSON text.
         */
        private JsonElement extra_data;

        public String getId() {
            return id;
        }

        public String getCurrency() {
            return currency;
        }

        public String getPrice() {
            return price;
        }

        public String getPrice_perhour() {
            return price_perhour;
        }

        public String getPrice_monthly() {
            return price_monthly;
        }

        public String getStart_time() {
            return start_time;
        }

        public String getEnd_time() {
            return end_time;
        }

        public String getPeriod() {
            return period;
        }

        public Object getVehicle() {
            return vehicle;
        }

        public Object getCharge_method() {
            return charge_method;
        }

        /**
         * The extra data as JSON text, or null when absent.
         */
        public String getExtra_data() {
            if (extra_data == null || extra_data.isJsonNull()) return null;
            if (extra_data.isJsonPrimitive()) return extra_data.getAsString();
            return extra_data.toString();
        }

        /**
         * Takes the extra data as JSON text.
         */
        public void setExtra_data(String extra_data) {
            this.extra_data = extra_data == null ? null : new JsonParser().parse(extra_data);
        }
    }
}
