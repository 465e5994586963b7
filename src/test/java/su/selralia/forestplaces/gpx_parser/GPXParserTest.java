package su.selralia.forestplaces.gpx_parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import su.selralia.forestplaces.gpx_parser.domain.Extensions;
import su.selralia.forestplaces.gpx_parser.domain.Gpx;
import su.selralia.forestplaces.gpx_parser.domain.TrackPoint;
import su.selralia.forestplaces.gpx_parser.domain.WayPoint;

@RunWith(RobolectricTestRunner.class)
public class GPXParserTest {

    private static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /** A file as GpxTool.writePlacesAndTracksToGpxFile writes it: fnx extensions, "+0300" offsets. */
    @Test
    public void readsBackWhatGpxToolWrites() throws Exception {
        String gpx = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\" "
                + "creator=\"Forest Navigator\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"  "
                + "xmlns:fnx=\"http://www.gpx-ext.example/GPX/1/1\"  "
                + "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n"
                + "<wpt lat=\"55.75\" lon=\"37.625\">\n"
                + "    <name>Spring</name>\n"
                + "    <desc>Cold water</desc>\n"
                + "    <time>2023-05-01T10:20:30+0300</time> \n"
                + "    <extensions>\n"
                + "        <fnx:accuracy>7</fnx:accuracy>\n"
                + "        <fnx:photoFileName>IMG_1.jpg</fnx:photoFileName>\n"
                + "        <fnx:userId>u42</fnx:userId>\n"
                + "        <fnx:lastUpdateTime>2023-05-02T08:00:00-0130</fnx:lastUpdateTime>\n"
                + "        <fnx:updateStatus>2</fnx:updateStatus>\n"
                + "        <fnx:author>Ann</fnx:author>\n"
                + "    </extensions>\n"
                + "</wpt>\n"
                + "<trk>\n<name>Morning</name>\n<trkseg>\n"
                + "<trkpt lat=\"55.1\" lon=\"37.2\"><time>2023-05-01T10:20:30+0300</time><extensions><fnx:accuracy>4</fnx:accuracy></extensions></trkpt>\n"
                + "<trkpt lat=\"55.2\" lon=\"37.3\"><time>2023-05-01T10:20:41+0300</time><extensions><fnx:accuracy>0</fnx:accuracy></extensions></trkpt>\n"
                + "</trkseg>\n</trk>\n</gpx>";
        Gpx parsed = new GPXParser().parse(in(gpx));

        WayPoint w = parsed.getWayPoints().get(0);
        assertEquals(55.75, w.getLatitude(), 0);
        assertEquals(37.625, w.getLongitude(), 0);
        assertEquals("Spring", w.getName());
        assertEquals("Cold water", w.getDesc());
        assertEquals(1682925630000L, w.getTime().getMillis());
        assertEquals(Integer.valueOf(7), w.getAccuracy());
        Extensions ext = w.getExtentions();
        assertEquals("IMG_1.jpg", ext.getPhotoFileName());
        assertEquals("u42", ext.getUserId());
        assertEquals(Long.valueOf(1683019800000L), ext.getLastUpdateTime());
        assertEquals(Integer.valueOf(2), ext.getUpdateStatus());
        assertEquals("Ann", ext.getAuthor());

        assertEquals("Morning", parsed.getTracks().get(0).getTrackName());
        List<TrackPoint> points = parsed.getTracks().get(0).getTrackSegments().get(0).getTrackPoints();
        assertEquals(2, points.size());
        assertEquals(55.2, points.get(1).getLatitude(), 0);
        assertEquals(37.3, points.get(1).getLongitude(), 0);
        assertEquals(1682925641000L, points.get(1).getTime().getMillis());
        assertEquals(Integer.valueOf(4), points.get(0).getAccuracy());
    }

    /** Another program's file: xsd times, PDOP, elements the parser does not know, no fnx extensions. */
    @Test
    public void readsForeignGpxAndReportsMalformed() throws Exception {
        String gpx = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"x\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<metadata><name>m</name><link href=\"http://a.example\"><text>t</text></link></metadata>"
                + "<wpt lat=\"1.5\" lon=\"2.5\"><ele>100</ele><time>2023-05-01T07:20:30Z</time><name>P</name></wpt>"
                + "<rte><rtept lat=\"1\" lon=\"2\"/></rte>"
                + "<trk><name>T</name><trkseg><trkpt lat=\"3\" lon=\"4\"><ele>5</ele>"
                + "<time>2023-05-01T10:20:30.5+03:00</time><pdop>2.7</pdop></trkpt></trkseg></trk></gpx>";
        Gpx parsed = new GPXParser().parse(in(gpx));
        WayPoint w = parsed.getWayPoints().get(0);
        assertEquals("P", w.getName());
        assertEquals(1682925630000L, w.getTime().getMillis());
        assertNull(w.getExtentions());
        assertNull(w.getAccuracy());
        TrackPoint p = parsed.getTracks().get(0).getTrackSegments().get(0).getTrackPoints().get(0);
        assertEquals(1682925630500L, p.getTime().getMillis());
        assertEquals(2.7, p.getPdop(), 0);
        assertNull(p.getAccuracy());

        assertThrows(XmlPullParserException.class, () -> new GPXParser().parse(in("<gpx><wpt lat=\"1\" lon=\"2\">")));
        assertThrows(XmlPullParserException.class, () -> new GPXParser().parse(in("<gpx><wpt lat=\"north\" lon=\"2\"/></gpx>")));
        assertThrows(XmlPullParserException.class, () -> new GPXParser().parse(in("<gpx><trk><trkseg><trkpt lat=\"1\" lon=\"2\"><time>yesterday</time></trkpt></trkseg></trk></gpx>")));
    }
}
