/*
 * Turns a GPX stream into a Gpx tree with a namespace-aware pull parser, descending recursively:
 * readGpx hands each wpt and trk to its reader, readTrack hands each trkseg to readSegment, and
 * way points and track points share readPoint. Each reader loops on nextChild until its own end
 * tag, and anything it does not recognise goes to skip, which consumes the whole subtree so the
 * loop resumes at the next sibling. Number and time conversions throw IllegalArgumentException,
 * which parse rewraps so these failures reach callers as XmlPullParserException.
 */
package su.selralia.forestplaces.gpx_parser;

import android.util.Xml;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

import su.selralia.forestplaces.gpx_parser.domain.Extensions;
import su.selralia.forestplaces.gpx_parser.domain.Gpx;
import su.selralia.forestplaces.gpx_parser.domain.Point;
import su.selralia.forestplaces.gpx_parser.domain.Track;
import su.selralia.forestplaces.gpx_parser.domain.TrackPoint;
import su.selralia.forestplaces.gpx_parser.domain.TrackSegment;
import su.selralia.forestplaces.gpx_parser.domain.WayPoint;

/**
 * Reads GPX 1.0/1.1: way points (name, desc, time, fnx: extensions) and tracks (name, segments,
 * points with time, pdop and fnx:accuracy). Elements it does not know are skipped. Extension
 * elements are matched by local name, whatever their prefix.
 */
public class GPXParser {

    // xsd dateTime, with the offset written as "+03:00" (as GpxTool writes it), "Z" or, as
    // earlier backups have it, "+0300"
    private static final DateTimeFormatter TIME_FORMAT = ISODateTimeFormat.dateTimeParser().withOffsetParsed();

    /** Reads the whole stream and closes it. A bad number or time is reported as XmlPullParserException. */
    public Gpx parse(InputStream in) throws IOException, XmlPullParserException {
        // Checked before any parser exists, so there is nothing to close on this path.
        if (in == null) {
            throw new IOException("No GPX input stream");
        }
        XmlPullParser parser = Xml.newPullParser();
        try {
            // Must be set before setInput; it makes getName return local names, which every name
            // comparison below relies on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser detect it from the XML declaration or byte order
            // mark.
            parser.setInput(in, null);
            // Moves past the prolog and whitespace to the root start tag, which readGpx then
            // requires to be gpx.
            parser.nextTag();
            return readGpx(parser);
        } catch (IllegalArgumentException e) {
            // NumberFormatException and Joda's parse errors are both IllegalArgumentException; the
            // new exception also records the parser's position in its message.
            throw new XmlPullParserException(e.getMessage(), parser, e);
        } finally {
            // Once parsing has started, the stream is closed whether reading succeeds or fails.
            in.close();
        }
    }

    private Gpx readGpx(XmlPullParser parser) throws IOException, XmlPullParserException {
        // A null namespace accepts gpx in any namespace, so GPX 1.0 and 1.1 roots both pass; any
        // other root element throws.
        parser.require(XmlPullParser.START_TAG, null, "gpx");
        Gpx gpx = new Gpx();
        while (nextChild(parser)) {
            // Each case must consume its element through its end tag before the loop calls
            // nextChild again.
            switch (parser.getName()) {
                case "wpt":
                    gpx.getWayPoints().add(readPoint(parser, new WayPoint()));
                    break;
                case "trk":
                    gpx.getTracks().add(readTrack(parser));
                    break;
                default:
                    skip(parser);
            }
        }
        return gpx;
    }

    private Track readTrack(XmlPullParser parser) throws IOException, XmlPullParserException {
        Track track = new Track();
        while (nextChild(parser)) {
            switch (parser.getName()) {
                case "name":
                    // nextText returns the element's text and leaves the parser on its end tag; a
                    // name element with child elements makes it throw.
                    track.setTrackName(parser.nextText());
                    break;
                case "trkseg":
                    // An empty trkseg still adds an empty segment to the track.
                    track.getTrackSegments().add(readSegment(parser));
                    break;
                default:
                    skip(parser);
            }
        }
        return track;
    }

    private TrackSegment readSegment(XmlPullParser parser) throws IOException, XmlPullParserException {
        TrackSegment segment = new TrackSegment();
        while (nextChild(parser)) {
            if (parser.getName().equals("trkpt")) {
                segment.getTrackPoints().add(readPoint(parser, new TrackPoint()));
            } else {
                skip(parser);
            }
        }
        return segment;
    }

    /** Reads a wpt or trkpt element into point. */
    private <T extends Point> T readPoint(XmlPullParser parser, T point) throws IOException, XmlPullParserException {
        // Attributes are only readable while the parser sits on the start tag, so they are taken
        // before the loop moves on; a missing lat or lon leaves null.
        point.setLatitude(toDouble(parser.getAttributeValue(null, "lat")));
        point.setLongitude(toDouble(parser.getAttributeValue(null, "lon")));
        // Worked out once so the name and desc branches can test it without casting again.
        WayPoint wayPoint = point instanceof WayPoint ? (WayPoint) point : null;
        while (nextChild(parser)) {
            String name = parser.getName();
            if (name.equals("time")) {
                // The parsed time keeps the offset written in the file.
                point.setTime(toTime(parser.nextText()));
            } else if (name.equals("extensions")) {
                // readExtensions uses a null wayPoint to keep only accuracy for track points.
                readExtensions(parser, point, wayPoint);
            } else if (name.equals("pdop") && point instanceof TrackPoint) {
                ((TrackPoint) point).setPdop(toDouble(parser.nextText()));
            } else if (name.equals("name") && wayPoint != null) {
                // name and desc of a track point fall through to skip, since these branches
                // require a way point.
                wayPoint.setName(parser.nextText());
            } else if (name.equals("desc") && wayPoint != null) {
                wayPoint.setDesc(parser.nextText());
            } else {
                // Elements such as ele land here, so elevation is not kept.
                skip(parser);
            }
        }
        return point;
    }

    /** fnx:accuracy goes to the point; the other fnx: values of a way point to its Extensions. */
    private void readExtensions(XmlPullParser parser, Point point, WayPoint wayPoint)
            throws IOException, XmlPullParserException {
        // A new instance per extensions element, so a second extensions element in the same way
        // point replaces the first instead of merging with it.
        Extensions ext = new Extensions();
        while (nextChild(parser)) {
            String name = parser.getName();
            if (name.equals("accuracy")) {
                // Kept for both point kinds; for a track point every other child is skipped.
                point.setAccuracy(toInteger(parser.nextText()));
            } else if (wayPoint == null) {
                skip(parser);
            } else if (name.equals("userId")) {
                ext.setUserId(parser.nextText());
            } else if (name.equals("photoFileName")) {
                ext.setPhotoFileName(parser.nextText());
            } else if (name.equals("lastUpdateTime")) {
                DateTime time = toTime(parser.nextText());
                // getMillis keeps only the instant and drops the parsed offset; an empty value
                // gives null rather than 0.
                ext.setLastUpdateTime(time == null ? null : time.getMillis());
            } else if (name.equals("updateStatus")) {
                ext.setUpdateStatus(toInteger(parser.nextText()));
            } else if (name.equals("author")) {
                ext.setAuthor(parser.nextText());
            } else {
                skip(parser);
            }
        }
        // For a track point the Extensions object is dropped, since only accuracy applied.
        if (wayPoint != null) {
            wayPoint.setExtensions(ext);
        }
    }

    /** Moves to the next child element of the current one; false at the current one's end tag. */
    private boolean nextChild(XmlPullParser parser) throws IOException, XmlPullParserException {
        int event;
        do {
            // Text events, such as indentation or stray text beside child elements, are passed
            // over, so element text is read only through nextText.
            event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                // Reaching the end inside an element means the file was cut short; next keeps
                // returning END_DOCUMENT, so without this throw the loop would never end.
                throw new XmlPullParserException("Unexpected end of GPX", parser, null);
            }
        } while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG);
        // On a start tag the parser stays on the child for the caller; on an end tag it rests on
        // the current element's end, closing the caller's loop.
        return event == XmlPullParser.START_TAG;
    }

    /** Skips the current element with everything inside it. */
    private void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Recursion depth follows the nesting depth of the skipped subtree, and each level returns
        // when nextChild meets its end tag.
        while (nextChild(parser)) {
            skip(parser);
        }
    }

    private static Double toDouble(String text) {
        // Whitespace is trimmed, so " 12.5 " gives 12.5; blank text gives null and text such as
        // "abc" throws NumberFormatException.
        return text == null || text.trim().isEmpty() ? null : Double.valueOf(text.trim());
    }

    private static Integer toInteger(String text) {
        // " 7 " gives 7, while "7.5" throws NumberFormatException, so accuracy and updateStatus
        // must be written as whole numbers.
        return text == null || text.trim().isEmpty() ? null : Integer.valueOf(text.trim());
    }

    private static DateTime toTime(String text) {
        // A malformed value throws IllegalArgumentException, which parse turns into
        // XmlPullParserException.
        return text == null || text.trim().isEmpty() ? null : TIME_FORMAT.parseDateTime(text.trim());
    }
}
