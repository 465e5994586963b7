/*
 * Groups a track's header with its points and computes their bounds once, at construction, from
 * the list given then. All three fields are final, but the list is held by reference, so later
 * changes to it do not update bounds. Parcelling writes the header, the points through
 * TrackPoint's creator and the bounds in that order, and reading restores the stored bounds
 * instead of recomputing them.
 */
package su.selralia.forestplaces.db;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import su.selralia.forestplaces.utils.PlaceTools;

/**
 * A track: its header (may be null), its points and the bounds of the points.
 */
public class Track implements Parcelable {

    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    private final TrackHeader trackHeader;

    private final List<TrackPoint> listOfPoints;

    private final LatLngBounds bounds;

    public Track(TrackHeader trackHeader, List<TrackPoint> listOfPoints) {
        this.trackHeader = trackHeader;
        this.listOfPoints = listOfPoints;
        this.bounds = PlaceTools.getTrackBounds(listOfPoints);
    }

    protected Track(Parcel in) {
        // A null header written by writeParcelable reads back as null.
        trackHeader = in.readParcelable(TrackHeader.class.getClassLoader());
        listOfPoints = new ArrayList<>();
        // readTypedList fills the fresh ArrayList in place, so the list read back is mutable.
        in.readTypedList(listOfPoints, TrackPoint.CREATOR);
        bounds = in.readParcelable(LatLngBounds.class.getClassLoader());
    }

    public TrackHeader getTrackHeader() {
        return trackHeader;
    }

    public List<TrackPoint> getListOfPoints() {
        return listOfPoints;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeParcelable(trackHeader, flags);
        dest.writeTypedList(listOfPoints);
        dest.writeParcelable(bounds, flags);
    }
}
