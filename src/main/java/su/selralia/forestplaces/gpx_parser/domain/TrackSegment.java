/*
 * Keeps one segment's points in a list that is created once and handed out as is, so callers
 * append to it directly.
 */
package su.selralia.forestplaces.gpx_parser.domain;

import java.util.ArrayList;
import java.util.List;

/** A GPX trkseg. */
public class TrackSegment {
    private final List<TrackPoint> trackPoints = new ArrayList<>();

    public List<TrackPoint> getTrackPoints() {
        return trackPoints;
    }
}
