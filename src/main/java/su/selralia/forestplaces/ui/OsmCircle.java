/*
 * Builds a map circle as an osmdroid polygon of points around a centre, with a faint fill of its
 * outline colour.
 */
package su.selralia.forestplaces.ui;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polygon;

/**
 * Круг на карте, построенный как полигон
 */

public class OsmCircle extends Polygon {
    public OsmCircle(GeoPoint aGeoPoint, double aRadius, int aStrokeColor, int aStrokeWidth) {
        ArrayList<GeoPoint> geoPoints = Polygon.pointsAsCircle(aGeoPoint, aRadius);

        getOutlinePaint().setColor(aStrokeColor);
        getOutlinePaint().setStrokeWidth(aStrokeWidth);
        // The mask keeps the colour's RGB and keeps only alpha bits of 0x0d; opaque 0xFFFF0000
        // fills as 0x0DFF0000.
        getFillPaint().setColor(aStrokeColor & 0x0dffffff);

        setPoints(geoPoints);
    }
}
