/*
 * Hands out one process-wide executor for disk work, built lazily with double-checked locking on
 * first call. Its single worker thread runs submitted tasks one at a time in the order they were
 * submitted.
 */
package su.selralia.forestplaces;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Executors of the app. Database writes go one after another on diskIO.
 */
public class AppExecutors {

    private static volatile AppExecutors sInstance;

    private final Executor mDiskIO;

    private AppExecutors(Executor diskIO) {
        mDiskIO = diskIO;
    }

    public static AppExecutors getInstance() {
        if (sInstance == null) {
            synchronized (AppExecutors.class) {
                if (sInstance == null) {
                    // The volatile field and this second null check make concurrent first callers
                    // share a single executor instead of each building one.
                    sInstance = new AppExecutors(Executors.newSingleThreadExecutor());
                }
            }
        }
        return sInstance;
    }

    public Executor diskIO() {
        return mDiskIO;
    }
}
