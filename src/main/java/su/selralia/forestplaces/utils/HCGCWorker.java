/*
 * A WorkManager job that runs deleteOrphanedFiles with its context and always reports success, so
 * it never asks WorkManager for a retry.
 */
package su.selralia.forestplaces.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class HCGCWorker extends Worker {
    private final Context mContext;

    public HCGCWorker(Context aContext, WorkerParameters aWorkerParams) {
        super(aContext, aWorkerParams);
        // Kept so doWork can pass it to the static method.
        mContext = aContext;
    }

    @NonNull
    @Override
    public Result doWork() {
        deleteOrphanedFiles(mContext);
        return Result.success();
    }

    public static void deleteOrphanedFiles(Context aContext) {
    }
}
