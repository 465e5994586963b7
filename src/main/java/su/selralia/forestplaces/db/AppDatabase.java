package su.selralia.forestplaces.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The database of places and tracks, file "forest_places_db". One instance per process until
 * destroyInstance.
 */
@Database(entities = {PlaceEntity.class, TrackPoint.class, TrackHeader.class}, version = 1,
        exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "forest_places_db";

    private static volatile AppDatabase sInstance;

    private TrackHeaderDao mTrackHeaderDao;

    public abstract PlaceDao placeDao();

    public abstract TrackDao trackDao();

    /** Its implementation is the given TrackHeaderDao_Impl, so Room does not write one. */
    public synchronized TrackHeaderDao trackHeaderDao() {
        if (mTrackHeaderDao == null) {
            mTrackHeaderDao = new TrackHeaderDao_Impl(this);
        }
        return mTrackHeaderDao;
    }

    public static AppDatabase getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AppDatabase.class) {
                if (sInstance == null) {
                    // Backups copy only the database file, so no write-ahead log is kept beside it.
                    sInstance = Room.databaseBuilder(context.getApplicationContext(),
                                    AppDatabase.class, DATABASE_NAME)
                            .setJournalMode(JournalMode.TRUNCATE)
                            .build();
                }
            }
        }
        return sInstance;
    }

    /** The next getInstance opens the database file again. */
    public static void destroyInstance() {
        sInstance = null;
    }
}
