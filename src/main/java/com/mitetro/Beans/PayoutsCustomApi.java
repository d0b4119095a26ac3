/*
 * Holds a message and an array of payout method entries. Each entry has an id, type, status,
 * schema, image, a country list, a system flag and a details string. The one method with logic,
 * getName, parses details as JSON and picks the entry for ApplicationFleck.getDeviceLanguage().
 * Its result therefore depends on the device language at call time as well as on details.
 */
package com.mitetro.Beans;

import com.mitetro.ApplicationFleck;

import org.json.JSONObject;

public class PayoutsCustomApi {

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
     * Inner class, so each entry belongs to an enclosing PayoutsCustomApi instance.
     */
    public class _dataEntity {
        /**
         * Read by getName as a JSON object keyed by language code, each value an object with a
         * name string. It is parsed again on every call, with no caching.
         */
        private String details;
        private String schema;
        /**
         * Array returned by reference; null when unset, so check it before iterating.
         */
        private String[] countries;
        private String created;
        /**
         * Boxed Boolean, so isSystem returns null when unset; unboxing it in a condition would
         * throw NullPointerException.
         */
        private Boolean system;
        private String image;
        private String status;
        private String id;
        private String ptype;

        public void setId(String id) {
            this.id = id;
        }

        public void setCreated(String created) {
            this.created = created;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setPtype(String ptype) {
            this.ptype = ptype;
        }

        public String getId() {
            return id;
        }

        public String getCreated() {
            return created;
        }

        public String getStatus() {
            return status;
        }

        public String getPtype() {
            return ptype;
        }

        public String getSchema() {
            return schema;
        }

        public void setSchema(String schema) {
            this.schema = schema;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String[] getCountries() {
            return countries;
        }

        public void setCountries(String[] countries) {
            this.countries = countries;
        }

        public String getDetails() {
            return details;
        }

        public void setDetails(String details) {
            this.details = details;
        }

        // Localized name from the details JSON, falling back to English
        public String getName() {
            // The empty string is the result whenever any step below throws.
            String name = "";
            try {
                JSONObject jO = new JSONObject(details);
                // Example: details {"en":{"name":"Bank"},"fr":{"name":"Banque"}} gives "Banque"
                // for language fr and "Bank" for de. If the language key exists but its object has
                // no name, getString throws and the result is empty rather than the English name.
                if (jO.has(ApplicationFleck.getDeviceLanguage())) {
                    name = jO.getJSONObject(ApplicationFleck.getDeviceLanguage()).getString("name");
                } else {
                    name = jO.getJSONObject("en").getString("name");
                }
            } catch (Exception e) {
                // missing or malformed details: return an empty name
            }
            return name;
        }

        public Boolean isSystem() {
            return system;
        }

        public void setSystem(Boolean system) {
            this.system = system;
        }
    }
}
