/*
 * Adds a pdop value to the shared Point fields, boxed so that it stays null until set.
 */
package su.selralia.forestplaces.gpx_parser.domain;

/** A GPX trkpt. */
public class TrackPoint extends Point {
    private Double pdop;

    public Double getPdop() {
        return pdop;
    }

    public void setPdop(Double pdop) {
        this.pdop = pdop;
    }
}
