/*
 * Room row for a place that also moves between components as a Parcelable; its embedded
 * PlaceLocation is flattened into columns of the same table. The @Ignore constructors are hidden
 * from Room and build a place from a map point, copy another place, or take every field except the
 * id. The parcel constructor and writeToParcel must handle the same fields in the same order, with
 * the location split into three values. The remaining helpers derive a Location, a LatLng,
 * distances and a display string from the stored fields.
 */
package su.selralia.forestplaces.db;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A stored place. Gson writes and reads its fields (place.json of a shared place).
 */
@Entity(tableName = "places")
public class PlaceEntity implements Parcelable {

    /**
     * Android looks this static field up by name to rebuild a place from a parcel.
     */
    public static final Creator<PlaceEntity> CREATOR = new Creator<PlaceEntity>() {
        @Override
        public PlaceEntity createFromParcel(Parcel in) {
            return new PlaceEntity(in);
        }

        @Override
        public PlaceEntity[] newArray(int size) {
            return new PlaceEntity[size];
        }
    };

    /**
     * isPersonPlace treats this value and a null userId alike, as an ordinary place.
     */
    private static final String NO_USER_ID = "no_user_id";

    /**
     * With autoGenerate, an insert that leaves the id at 0 lets SQLite assign the next id.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;

    /** id of the person whose position this place follows; "no_user_id" for an ordinary place */
    private String userId;

    private String placeName;

    private String description;

    /**
     * Epoch milliseconds from System.currentTimeMillis when set by the map-point constructor.
     */
    private long lastUpdateTime;

    /** 1 - adding, 2 - editing */
    private int updateStatus;

    /** bare file name in the pictures folder of the app */
    private String photoFileName;

    /**
     * Without a prefix, its latitude, longitude and sigma become columns of the places table
     * itself.
     */
    @Embedded
    private PlaceLocation placeLocation;

    private String author;

    /** UTC milliseconds */
    private long timeOfVisit;

    public PlaceEntity() {
    }

    @Ignore
    public PlaceEntity(long id, String placeName, LatLng latLng, int accuracy) {
        // The id is taken as given, so passing 0 lets the database assign one on insert; userId
        // stays null, which isPersonPlace reads as an ordinary place.
        this.id = id;
        this.placeName = placeName;
        this.placeLocation = new PlaceLocation(latLng.latitude, latLng.longitude, accuracy);
        // Reading the clock once keeps the update time and the visit time exactly equal.
        this.lastUpdateTime = System.currentTimeMillis();
        this.timeOfVisit = this.lastUpdateTime;
    }

    @Ignore
    public PlaceEntity(PlaceEntity other) {
        // PlaceLocation is mutable, so a new one is built and changes to the copy's location do
        // not reach the original; other.placeLocation must be non-null.
        this(other.userId, other.placeName, other.description, other.lastUpdateTime,
                other.updateStatus, other.photoFileName,
                new PlaceLocation(other.placeLocation.getLatitude(),
                        other.placeLocation.getLongitude(), other.placeLocation.getSigma()),
                other.author, other.timeOfVisit);
        // The delegated constructor has no id parameter, so the id is copied afterwards and the
        // copy refers to the same row.
        this.id = other.id;
    }

    @Ignore
    public PlaceEntity(String userId, String placeName, String description,
                       long lastUpdateTime, int updateStatus, String photoFileName,
                       PlaceLocation placeLocation, String author, long timeOfVisit) {
        // The id stays 0 here, so inserting such a place gets a newly generated id.
        this.userId = userId;
        this.placeName = placeName;
        this.description = description;
        this.lastUpdateTime = lastUpdateTime;
        this.updateStatus = updateStatus;
        this.photoFileName = photoFileName;
        this.placeLocation = placeLocation;
        this.author = author;
        this.timeOfVisit = timeOfVisit;
    }

    protected PlaceEntity(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them.
        id = in.readLong();
        userId = in.readString();
        placeName = in.readString();
        description = in.readString();
        lastUpdateTime = in.readLong();
        updateStatus = in.readInt();
        photoFileName = in.readString();
        // Java evaluates arguments left to right, so the first double read is the latitude and the
        // second the longitude, matching the write order.
        placeLocation = new PlaceLocation(in.readDouble(), in.readDouble(), in.readInt());
        author = in.readString();
        timeOfVisit = in.readLong();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public int getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(int updateStatus) {
        this.updateStatus = updateStatus;
    }

    public String getPhotoFileName() {
        return photoFileName;
    }

    public void setPhotoFileName(String photoFileName) {
        this.photoFileName = photoFileName;
    }

    public PlaceLocation getPlaceLocation() {
        return placeLocation;
    }

    public void setPlaceLocation(PlaceLocation placeLocation) {
        this.placeLocation = placeLocation;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public long getTimeOfVisit() {
        return timeOfVisit;
    }

    public void setTimeOfVisit(long timeOfVisit) {
        this.timeOfVisit = timeOfVisit;
    }

    /**
     * @throws IllegalArgumentException when the text does not fit the pattern
     */
    public void setTimeOfVisit(String dateTime, String pattern) {
        try {
            // The pattern is interpreted in the default locale, and parse accepts text whose
            // beginning matches even if characters follow.
            Date date = new SimpleDateFormat(pattern, Locale.getDefault()).parse(dateTime);
            this.timeOfVisit = date.getTime();
        } catch (ParseException e) {
            // The checked ParseException is wrapped so callers need no throws clause and catch
            // IllegalArgumentException instead.
            throw new IllegalArgumentException(e);
        }
    }

    public String getTimeOfVisitStr() {
        // Uses the device's default locale and time zone, so the same stored instant can read
        // differently on different devices.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(new Date(timeOfVisit));
    }

    /** The place as a location: accuracy is sigma, time is the time of visit. */
    public Location getLocation() {
        Location location = new Location("");
        location.setLatitude(placeLocation.getLatitude());
        location.setLongitude(placeLocation.getLongitude());
        // sigma is a whole number of metres, widened here to the float accuracy.
        location.setAccuracy(placeLocation.getSigma());
        location.setTime(timeOfVisit);
        return location;
    }

    public LatLng getLatLng() {
        return new LatLng(placeLocation.getLatitude(), placeLocation.getLongitude());
    }

    /** A place that shows where a person is. */
    public boolean isPersonPlace() {
        // A null userId short-circuits to false before equals is called.
        return userId != null && !userId.equals(NO_USER_ID);
    }

    /** Metres to the location, truncated. */
    public long getDistanceTo(Location location) {
        // Converts to LatLng so both overloads share one calculation.
        return getDistanceTo(new LatLng(location.getLatitude(), location.getLongitude()));
    }

    /** Metres to the point, truncated. */
    public long getDistanceTo(LatLng latLng) {
        float[] res = new float[1];
        // With a one-element array, distanceBetween writes only the distance into res[0] and no
        // bearings.
        Location.distanceBetween(placeLocation.getLatitude(), placeLocation.getLongitude(),
                latLng.latitude, latLng.longitude, res);
        // The cast drops the fraction, so 12.9 m becomes 12.
        return (long) res[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // This order is the contract with the parcel constructor; a new field must go at the same
        // position in both.
        dest.writeLong(id);
        dest.writeString(userId);
        dest.writeString(placeName);
        dest.writeString(description);
        dest.writeLong(lastUpdateTime);
        dest.writeInt(updateStatus);
        dest.writeString(photoFileName);
        // placeLocation must be non-null here, as it must in getLocation and getLatLng.
        dest.writeDouble(placeLocation.getLatitude());
        dest.writeDouble(placeLocation.getLongitude());
        dest.writeInt(placeLocation.getSigma());
        dest.writeString(author);
        dest.writeLong(timeOfVisit);
    }
}
