/*
 * Mutable holder of a place's latitude and longitude in degrees and their accuracy in whole
 * metres; Room embeds it into the places table as three columns.
 */
package su.selralia.forestplaces.db;

/**
 * Coordinates of a place and their accuracy (sigma, metres).
 */
public class PlaceLocation {

    private double latitude;

    private double longitude;

    /**
     * Whole metres, parcelled as an int and passed to Location as its float accuracy.
     */
    private int sigma;

    public PlaceLocation(double latitude, double longitude, int sigma) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.sigma = sigma;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getSigma() {
        return sigma;
    }

    public void setSigma(int sigma) {
        this.sigma = sigma;
    }
}
