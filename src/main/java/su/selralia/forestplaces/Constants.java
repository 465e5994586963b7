package su.selralia.forestplaces;

public final class Constants {

    /** Its ordinal is stored in the preferences; the first entry is the default. */
    public enum MapType {
        GOOGLE_MAP,
        OSM
    }
}
