/*
 * A labelled osmdroid point that also carries a string id, given at construction or set later.
 */
package su.selralia.forestplaces.ui;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.simplefastpoint.LabelledGeoPoint;

public class LabelledGeoPlace extends LabelledGeoPoint {
    private String mId;

    public LabelledGeoPlace(double latitude, double longitude, String label, String id) {
        super(latitude, longitude, label);

        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setId(String aId) {
        mId = aId;
    }

    /**
     * Builds a new GeoPoint from the stored coordinates, so changing it leaves this point
     * unchanged.
     */
    public GeoPoint getPosition() {
        return new GeoPoint(getLatitude(), getLongitude());
    }
}
