package com.mitetro.Beans;

/**
 * A map cluster from the server: centre, radius, geohash and level, and how many spaces it holds.
 * extra_data is kept as text.
 */
public class ClusterItems {
    private String id;
    private String radius;
    private Double distance;
    private String geohash;
    private String extra_data;
    private float level;
    private Double latitude;
    private Double longitude;
    private String created;
    private float numspaces;

    public String getId() {
        return id;
    }

    public String getRadius() {
        return radius;
    }

    public Double getDistance() {
        return distance;
    }

    public String getGeohash() {
        return geohash;
    }

    public String getExtraData() {
        return extra_data;
    }

    public float getLevel() {
        return level;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getCreated() {
        return created;
    }

    public float getNumspaces() {
        return numspaces;
    }
}
