/*
 * A JSON envelope read by Gson whose useful part is _data; _message has no getter, so the server's
 * message cannot be read through this class. _data bundles the session tokens with a full profile,
 * so one parse gives both.
 */
package com.mitetro.Beans;

/**
 * Answer to sign-up and Facebook sign-in: the session tokens and the user's profile. user is the
 * account id. rating is read as text. The caller swaps preferences for its JSON text before
 * parsing; it is not kept here.
 */
public class login_response {
    private String _message;
    /**
     * _data is null when the answer carries no data key, so get_data() must be checked first.
     */
    private _dataEntity _data;

    public _dataEntity get_data() {
        return _data;
    }

    public static class _dataEntity {
        private String user;
        /**
         * A separate field from user; the two are not linked by anything here.
         */
        private String id;
        private String accesstoken;
        private String refresh_token;
        /**
         * Expiration is text; its format is whatever the server sends and is not parsed here.
         */
        private String expiration;
        /**
         * activated and first_login are primitives, so an absent key reads false.
         */
        private boolean activated;
        private boolean first_login;
        private String first_name;
        private String last_name;
        private String address;
        private String city;
        private String state;
        private String country;
        private String phone;
        private String description;
        private String email;
        private String rating;
        private ImagesGarages[] images;
        /**
         * Null when the server omits it; reaching the push tokens means checking getExtra_data(),
         * getGcm() and getTokens() for null in turn.
         */
        private Extra_dataEntity extra_data;

        public String getUser() {
            return user;
        }

        public String getId() {
            return id;
        }

        public String getAccesstoken() {
            return accesstoken;
        }

        public String getRefresh_token() {
            return refresh_token;
        }

        public String getExpiration() {
            return expiration;
        }

        public boolean isActivated() {
            return activated;
        }

        public boolean isFirst_login() {
            return first_login;
        }

        public String getFirst_name() {
            return first_name;
        }

        public String getLast_name() {
            return last_name;
        }

        public String getAddress() {
            return address;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public String getCountry() {
            return country;
        }

        public String getPhone() {
            return phone;
        }

        public String getDescription() {
            return description;
        }

        public String getEmail() {
            return email;
        }

        public String getRating() {
            return rating;
        }

        public ImagesGarages[] getImages() {
            return images;
        }

        public Extra_dataEntity getExtra_data() {
            return extra_data;
        }

        /**
         * The user's stored device data; gcm.tokens lists the push tokens the server knows.
         */
        public static class Extra_dataEntity {
            private GcmEntity gcm;

            public GcmEntity getGcm() {
                return gcm;
            }

            public static class GcmEntity {
                /**
                 * An empty array means the server lists no tokens; null means the key was absent.
                 */
                private String[] tokens;

                public String[] getTokens() {
                    return tokens;
                }
            }
        }
    }
}
