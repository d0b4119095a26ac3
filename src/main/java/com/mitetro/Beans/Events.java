package com.mitetro.Beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The /parkevents answer: the parking events under _data.
 */
public class Events {

    @SerializedName("_data")
    private List<DataEntity> data;

    public List<DataEntity> getData() {
        return data;
    }

    /**
     * One event. Static nested, so it is also parsed alone from /parkevents/{id}.
     */
    public static class DataEntity {
        private String id;
        private String name;
        private String address;
        private String detail1;
        private String detail2;
        private double latitude;
        private double longitude;
        private Images[] banner;
        private Filters filters;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        public String getDetail1() {
            return detail1;
        }

        public String getDetail2() {
            return detail2;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public Images[] getBanner() {
            return banner;
        }

        public Filters getFilters() {
            return filters;
        }

        /**
         * The search the event suggests: start and end as "dd/MM/yyyy HH:mm:ss" and the period
         * ("HOURLY", "DAILY" or "MONTHLY").
         */
        public static class Filters {
            private String start_time;
            private String end_time;
            private String period;

            public String getStart_time() {
                return start_time;
            }

            public String getEnd_time() {
                return end_time;
            }

            public String getPeriod() {
                return period;
            }
        }
    }
}
