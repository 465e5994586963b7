package su.selralia.forestplaces.gpx_parser.domain;

import java.util.ArrayList;
import java.util.List;

/** The content of a GPX file: its way points and tracks, in file order. */
public class Gpx {
    private final List<WayPoint> wayPoints = new ArrayList<>();
    private final List<Track> tracks = new ArrayList<>();

    public List<WayPoint> getWayPoints() {
        return wayPoints;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
