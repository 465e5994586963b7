package su.selralia.forestplaces.gpx_parser.domain;

/** A GPX wpt: a stored place. */
public class WayPoint extends Point {
    private String name;
    private String desc;
    private Extensions extensions;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /** The fnx: extensions of the way point; null when it has no extensions element. */
    public Extensions getExtensions() {
        return extensions;
    }

    public void setExtensions(Extensions extensions) {
        this.extensions = extensions;
    }
}
