/*
 * Holds a message and a single token record rather than an array. The record keeps the access
 * token, expiration, provider, provider token and refresh token, all as Strings. It is an inner
 * class, so it exists only inside a RefreshToken instance and is created as holder.new
 * _dataEntity().
 */
package com.mitetro.Beans;

public class RefreshToken {


    private _dataEntity _data;
    private String _message;

    public void set_message(String _message) {
        this._message = _message;
    }

    public void set_data(_dataEntity _data) {
        this._data = _data;
    }

    public String get_message() {
        return _message;
    }

    public _dataEntity get_data() {
        return _data;
    }

    public class _dataEntity {
        private String accesstoken;
        /**
         * Expiration is kept as text; nothing here compares it with the current time, so callers
         * decide when the token counts as expired.
         */
        private String expiration;
        private String provider_token;
        private String provider;
        private String refresh_token;

        public void setAccesstoken(String accesstoken) {
            this.accesstoken = accesstoken;
        }

        public void setExpiration(String expiration) {
            this.expiration = expiration;
        }

        public void setProvider_token(String provider_token) {
            this.provider_token = provider_token;
        }

        public void setProvider(String provider) {
            this.provider = provider;
        }

        public void setRefresh_token(String refresh_token) {
            this.refresh_token = refresh_token;
        }

        public String getAccesstoken() {
            return accesstoken;
        }

        public String getExpiration() {
            return expiration;
        }

        public String getProvider_token() {
            return provider_token;
        }

        public String getProvider() {
            return provider;
        }

        public String getRefresh_token() {
            return refresh_token;
        }
    }
}
