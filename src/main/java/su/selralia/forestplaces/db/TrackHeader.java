/*
 * Room row for one track, keyed by a track id the caller supplies rather than one the database
 * generates, and a Parcelable that carries every field. The constructor sets the times, length,
 * name and lock state; the bounding box starts at 0.0 and is filled through its setters.
 * getMinDistanceToArea clamps a location into that box to measure how far it lies from the track's
 * area.
 */
package su.selralia.forestplaces.db;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * Summary of one track: times, length (metres), name, lock flag and bounding box.
 */
@Entity(tableName = "track_header")
public class TrackHeader implements Parcelable {

    public static final Creator<TrackHeader> CREATOR = new Creator<TrackHeader>() {
        @Override
        public TrackHeader createFromParcel(Parcel in) {
            return new TrackHeader(in);
        }

        @Override
        public TrackHeader[] newArray(int size) {
            return new TrackHeader[size];
        }
    };

    @PrimaryKey
    @ColumnInfo(name = "track_id")
    private long trackId;

    @ColumnInfo(name = "start_time")
    private long startTime;

    @ColumnInfo(name = "finish_time")
    private long finishTime;

    private long length;

    private String name;

    /** 0 - may be deleted as old, otherwise kept */
    private int locked;

    @ColumnInfo(name = "min_lat")
    private double minLat;

    @ColumnInfo(name = "max_lat")
    private double maxLat;

    @ColumnInfo(name = "min_lng")
    private double minLng;

    @ColumnInfo(name = "max_lng")
    private double maxLng;

    /**
     * The box fields are absent from this constructor and keep 0.0 until their setters are called.
     */
    public TrackHeader(long trackId, long startTime, long finishTime, long length, String name,
                       int locked) {
        this.trackId = trackId;
        this.startTime = startTime;
        this.finishTime = finishTime;
        this.length = length;
        this.name = name;
        this.locked = locked;
    }

    protected TrackHeader(Parcel in) {
        trackId = in.readLong();
        startTime = in.readLong();
        finishTime = in.readLong();
        length = in.readLong();
        name = in.readString();
        locked = in.readInt();
        minLat = in.readDouble();
        maxLat = in.readDouble();
        minLng = in.readDouble();
        maxLng = in.readDouble();
    }

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public long getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLocked() {
        return locked;
    }

    public void setLocked(int locked) {
        this.locked = locked;
    }

    /**
     * Ignored by Room, so getLocked stays the accessor it uses for the locked column.
     */
    @Ignore
    public boolean isLocked() {
        // Only positive values count as locked here; 0 and negative values read as unlocked.
        return locked > 0;
    }

    public double getMinLat() {
        return minLat;
    }

    public void setMinLat(double minLat) {
        this.minLat = minLat;
    }

    public double getMaxLat() {
        return maxLat;
    }

    public void setMaxLat(double maxLat) {
        this.maxLat = maxLat;
    }

    public double getMinLng() {
        return minLng;
    }

    public void setMinLng(double minLng) {
        this.minLng = minLng;
    }

    public double getMaxLng() {
        return maxLng;
    }

    public void setMaxLng(double maxLng) {
        this.maxLng = maxLng;
    }

    /**
     * Distance in metres from the location to the nearest point of the bounding box, 0 inside it.
     */
    public float getMinDistanceToArea(Location location) {
        // Clamping each coordinate into its [min, max] range gives the box point used for the
        // distance; inside the box both values equal the location's, so the distance is 0.
        // Example: box lat 10.0 to 10.1, lng 20.0 to 20.2 and a location at 10.2, 20.1 clamp to
        // 10.1, 20.1, about 11 km away. With the box still at 0.0 it collapses to the point 0, 0.
        double lat = Math.max(minLat, Math.min(maxLat, location.getLatitude()));
        double lng = Math.max(minLng, Math.min(maxLng, location.getLongitude()));
        float[] res = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), lat, lng, res);
        return res[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Same field order as the parcel constructor reads, box values included.
        dest.writeLong(trackId);
        dest.writeLong(startTime);
        dest.writeLong(finishTime);
        dest.writeLong(length);
        dest.writeString(name);
        dest.writeInt(locked);
        dest.writeDouble(minLat);
        dest.writeDouble(maxLat);
        dest.writeDouble(minLng);
        dest.writeDouble(maxLng);
    }
}
