/*
 * Exposes a scheduling API for background work: abstract methods enqueue, cancel, chain and query
 * work, and static accessors hand back the shared instance from workimpl.WorkManagerImpl. Each
 * single-request convenience wraps its request in a one-element list and delegates to the matching
 * list method, so a subclass only has to implement the list forms.
 */
package app.work;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;

import androidx.lifecycle.LiveData;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

@SuppressLint({"AddedAbstractMethod"})
public abstract class WorkManagerFacade {
    public abstract future.ListenableFuture<List<androidx.work.WorkInfo>> getWorkInfosForUniqueWork(String uniqueWorkName);

    public abstract LiveData<List<androidx.work.WorkInfo>> getWorkInfosForUniqueWorkLiveData(String uniqueWorkName);

    public abstract LiveData<List<androidx.work.WorkInfo>> getWorkInfosByTagLiveData(String tag);

    public abstract Operation cancelAllWork();

    public abstract Operation cancelAllWorkByTag(String tag);

    public abstract Operation cancelUniqueWork(String uniqueWorkName);

    public abstract Operation enqueueList(List<? extends androidx.work.WorkRequest> requests);

    public abstract Operation enqueueUniquePeriodicWork(String uniqueWorkName, androidx.work.ExistingPeriodicWorkPolicy policy, androidx.work.PeriodicWorkRequest request);

    public abstract Operation enqueueUniqueWorkList(String uniqueWorkName, androidx.work.ExistingWorkPolicy policy, List<androidx.work.OneTimeWorkRequest> requests);

    protected WorkManagerFacade() {
    }

    // Final, so enqueueing one request always goes through enqueueList with a one-element
    // immutable list.
    public final Operation enqueue(androidx.work.WorkRequest request) {
        return enqueueList(Collections.singletonList(request));
    }

    // Configures the shared instance by delegating entirely to WorkManagerImpl, so that class's
    // rules on repeated calls apply here.
    public static void initialize(Context context, androidx.work.Configuration configuration) {
        workimpl.WorkManagerImpl.initialize(context, configuration);
    }

    // The returned object is whatever WorkManagerImpl.getInstance supplies for this Context.
    public static WorkManagerFacade getInstance(Context context) {
        return workimpl.WorkManagerImpl.getInstance(context);
    }

    // Unlike enqueue, this is not final, so a subclass may override the single-request path; by
    // default it delegates to enqueueUniqueWorkList.
    public Operation enqueueUniqueWork(String uniqueWorkName, androidx.work.ExistingWorkPolicy policy, androidx.work.OneTimeWorkRequest request) {
        return enqueueUniqueWorkList(uniqueWorkName, policy, Collections.singletonList(request));
    }

    public final WorkContinuation beginUniqueWork(String uniqueWorkName, androidx.work.ExistingWorkPolicy policy, androidx.work.OneTimeWorkRequest request) {
        return beginUniqueWorkList(uniqueWorkName, policy, Collections.singletonList(request));
    }

    public abstract PendingIntent createCancelPendingIntent(UUID id);

    public abstract WorkContinuation beginUniqueWorkList(String uniqueWorkName, androidx.work.ExistingWorkPolicy policy, List<androidx.work.OneTimeWorkRequest> requests);
}
