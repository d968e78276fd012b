/*
 * Posts a notification request through the Firebase API service and reduces the reply to a
 * Boolean.
 */
package com.dalteria.core.domain.impl;

import com.dalteria.core.domain.FirebaseNotificationManager;
import com.dalteria.core.model.firebaseNotification.NotificationSender;
import com.dalteria.core.network.api.service.FirebaseApiService;

import io.reactivex.Single;

public class FirebaseNotificationManagerImpl implements FirebaseNotificationManager {

    private FirebaseApiService firebaseApiService;

    public FirebaseNotificationManagerImpl (
            FirebaseApiService firebaseApiService) {
        this.firebaseApiService = firebaseApiService;
    }


    @Override
    public Single<Boolean> sendNotification (NotificationSender request) {
        return firebaseApiService
                .sendNotification(request)
                .map(response -> {
                    // Uses map rather than flatMap, so no HTTP status ever becomes an error.
                    // Exactly 200 gives true, and every other code gives false, including 201, 204
                    // and any 4xx or 5xx. Only a failure of the request itself reaches subscribers
                    // as an error.
                    if (response.code() == 200) {
                        return true;
                    } else {
                        return false;
                    }
                });
    }
}
