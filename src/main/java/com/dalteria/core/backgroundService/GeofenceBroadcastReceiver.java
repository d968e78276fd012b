/*
 * Turns each geofence transition broadcast from the Geofencing API into a stored record and a
 * queued background job. An event with an error is only logged. Otherwise the transition type and
 * the joined IDs of the triggering geofences are saved under a fresh random id, and a log entry is
 * written. A one-time GeofenceTransitionsWorker is then appended to a single named work chain,
 * carrying only that id as input.
 */
package com.dalteria.core.backgroundService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dalteria.core.database.entities.GeofencingEventInfo;
import com.dalteria.core.database.repositoryImpl.GeofencingEventInfoRepositoryImpl;
import com.dalteria.core.database.repositoryImpl.LogEntryRepositoryImpl;
import com.dalteria.core.geofencing.GeofenceErrorMessages;
import com.dalteria.core.geofencing.GeofenceTransitionsWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Receive callbacks from the Geofencing API.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = GeofenceBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // An error event carries no usable transition, so it is logged with a readable message and
        // nothing is stored or queued.
        if (geofencingEvent.hasError()) {
            String errorMessage = GeofenceErrorMessages.getErrorString(
                    context, geofencingEvent.getErrorCode());

            Log.e(TAG, "GeofenceBroadcastReceiver onReceive " + errorMessage);

            return;
        } else {

            GeofencingEventInfo geofencingEventInfo = new GeofencingEventInfo();
            // A random UUID keys the stored record and is the only data handed to the worker.
            geofencingEventInfo.id = UUID.randomUUID().toString();
            geofencingEventInfo.geofenceTransitionType = geofencingEvent.getGeofenceTransition();
            geofencingEventInfo.triggeringGeofencesIdsString = getGeofenceTransitionDetails(geofencingEvent.getTriggeringGeofences());

            // The record goes to the repository before the work is enqueued, so the id given to
            // the worker refers to a record already submitted.
            GeofencingEventInfoRepositoryImpl.createInstance(context).insert(geofencingEventInfo);

            LogEntryRepositoryImpl.createInstance(context).receivedGeofencingEventInfo(geofencingEventInfo);

            WorkManager instance = WorkManager.getInstance(context);

            // We append the work since we want the work to be queued on the other work if present
            // making the geofence transition processing FIFO (first in first out)
            // The work ExistingWorkPolicy enqueues more work that shall run after the work that is already enqueued,
            // when its dependencies have been (successfully) met.

            OneTimeWorkRequest geofencingWork = new OneTimeWorkRequest.Builder(GeofenceTransitionsWorker.class)
                    .addTag("GeofenceTransitionsWorker_workName")
                    .setInputData(new Data.Builder().putString(
                            "geofencing_event_info_id", geofencingEventInfo.id).build())
                    .build();

            instance.enqueueUniqueWork("GeofenceTransitionsWorker_workName", ExistingWorkPolicy.APPEND, geofencingWork);
        }
    }

    private String getGeofenceTransitionDetails(List<Geofence> triggeringGeofences) {

        ArrayList<String> triggeringGeofencesIdsList = new ArrayList<>();
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }

        // Example: IDs 12 and 34 join as "12, 34" and the space removal gives "12,34"; spaces
        // inside an ID are removed too, and an empty list gives an empty string.
        return TextUtils.join(", ", triggeringGeofencesIdsList).replace(" ", "");
    }

}
