/*
 * Holds one recorded position of a track as a row of the track_point table, keyed by the pair of
 * track id and point time, so two points of one track with the same timestamp collide. An instance
 * can be built from raw values, from an Android Location, or from a Parcel. The Parcel constructor
 * reads the five fields in the order writeToParcel writes them. getLatLng and distanceTo turn the
 * stored coordinates into a map point and a distance in whole meters.
 */
package su.selralia.forestplaces.db;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;

import com.google.android.gms.maps.model.LatLng;

@Entity(tableName = "track_point", primaryKeys = {"trackId", "pointTime"})
public class TrackPoint implements Parcelable {

    // Parcelable factory that rebuilds points through the Parcel constructor.
    public static final Creator<TrackPoint> CREATOR = new Creator<TrackPoint>() {
        @Override
        public TrackPoint createFromParcel(Parcel in) {
            return new TrackPoint(in);
        }

        @Override
        public TrackPoint[] newArray(int size) {
            return new TrackPoint[size];
        }
    };

    /**
	 * track id
     */
    private long trackId;

    /**
     * point's creation time (UTC milliseconds)
     */
    private long pointTime;

    /**
     * point's latitude
     */
    private double latitude;

    /**
     * point's longitude
     */
    private double longitude;

    /**
     * measurement accuracy (meters)
     */
    private int sigma;

    public TrackPoint(long trackId,
                      long pointTime, double latitude, double longitude,
					  int sigma) {
		this.trackId = trackId;
		this.pointTime = pointTime;
		this.latitude = latitude;
		this.longitude = longitude;
		this.sigma = sigma;
	}

    public TrackPoint(long trackId, Location loc) {
	    this.trackId = trackId;
	    this.pointTime = loc.getTime();
	    this.latitude = loc.getLatitude();
	    this.longitude = loc.getLongitude();
	    // Accuracy is a float truncated to whole meters: 4.7 becomes 4.
	    this.sigma = (int) loc.getAccuracy();
	}

    // Must read exactly the order writeToParcel writes, long, long, double, double, int; any
    // mismatch shifts every later field.
    protected TrackPoint(Parcel in) {
        trackId = in.readLong();
        pointTime = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        sigma = in.readInt();
    }

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public long getPointTime() {
		return pointTime;
	}

	public void setPointTime(long pointTime) {
		this.pointTime = pointTime;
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

	// Builds a new LatLng on each call from the stored coordinates.
	public LatLng getLatLng() { return new LatLng(latitude, longitude); }

    public long distanceTo(TrackPoint other) {
        // distanceBetween puts the distance in meters into res[0] and bearings into the remaining
        // slots, which is why three slots are allocated.
        float[] res = new float[3];
        Location.distanceBetween(latitude, longitude,
                other.latitude, other.longitude,
                res);
        // The cast truncates toward zero: 12.9 meters returns 12.
        return (long)res[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here defines the parcel layout read by the Parcel constructor.
        dest.writeLong(trackId);
        dest.writeLong(pointTime);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(sigma);
    }
}
