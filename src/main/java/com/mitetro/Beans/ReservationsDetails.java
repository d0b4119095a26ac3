/*
 * A read-only reservation record filled from JSON; it has getters only, so values change only by
 * parsing new JSON. Times, money and coordinates all stay text, and each caller parses them where
 * needed.
 */
package com.mitetro.Beans;

/**
 * A reservation from /reservations: times are server strings "dd/MM/yyyy HH:mm:ss" (end may be
 * null or "" when open), prices are text, renter and vehicle are full objects. The garage is a
 * small nested record without restrictions, which the server sends as an object.
 */
public class ReservationsDetails {
    private String id;
    private String start_time;
    /**
     * Check for null and "" before handing this to MyDateTime(String): null fails on trim and ""
     * has no time part, so both throw.
     */
    private String end_time;
    private String status;
    private String status_detail;
    private String period;
    private String currency;
    /**
     * price and price_perhour are text; nothing here turns them into numbers, so a malformed value
     * fails only where a caller parses it.
     */
    private String price;
    private String price_perhour;
    private AccountInfo renter;
    private Vehicles vehicle;
    private GarageEntity garage;

    public String getId() {
        return id;
    }

    public String getStart_time() {
        return start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public String getStatus() {
        return status;
    }

    public String getStatus_detail() {
        return status_detail;
    }

    public String getPeriod() {
        return period;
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

    public AccountInfo getRenter() {
        return renter;
    }

    public Vehicles getVehicle() {
        return vehicle;
    }

    public GarageEntity getGarage() {
        return garage;
    }

    public static class GarageEntity {
        private String address;
        private String city;
        private String state;
        private String country;
        /**
         * Zone name as the server sends it; start_time and end_time carry no zone of their own.
         */
        private String timezone;
        private String type;
        /**
         * Coordinates arrive as strings and must be parsed to numbers before use.
         */
        private String latitude;
        private String longitude;
        /**
         * Null when the server omits images, so check before indexing.
         */
        private ImagesGarages[] images;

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

        public String getTimezone() {
            return timezone;
        }

        public String getType() {
            return type;
        }

        public String getLatitude() {
            return latitude;
        }

        public String getLongitude() {
            return longitude;
        }

        public ImagesGarages[] getImages() {
            return images;
        }
    }
}
