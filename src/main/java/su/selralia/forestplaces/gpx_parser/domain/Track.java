/*
 * Holds one GPX track's name, null until set, and its segments in a list that is created once and
 * handed out as is, so callers fill it in place.
 */
package su.selralia.forestplaces.gpx_parser.domain;

import java.util.ArrayList;
import java.util.List;

/** A GPX trk: its name and its segments. */
public class Track {
    private String trackName;
    private final List<TrackSegment> trackSegments = new ArrayList<>();

    public String getTrackName() {
        return trackName;
    }

    public void setTrackName(String trackName) {
        this.trackName = trackName;
    }

    public List<TrackSegment> getTrackSegments() {
        return trackSegments;
    }
}
