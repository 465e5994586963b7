package su.selralia.forestplaces.gpx_parser.domain;

import org.joda.time.DateTime;

/** What trkpt and wpt share. Each value is null when the file does not give it. */
public abstract class Point {
    private Double latitude;
    private Double longitude;
    private DateTime time;
    /** Metres, from the fnx:accuracy extension. */
    private Integer accuracy;

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public DateTime getTime() {
        return time;
    }

    public void setTime(DateTime time) {
        this.time = time;
    }

    public Integer getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Integer accuracy) {
        this.accuracy = accuracy;
    }
}
