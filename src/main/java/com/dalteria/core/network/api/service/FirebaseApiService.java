package com.dalteria.core.network.api.service;

import com.dalteria.core.model.firebaseNotification.NotificationSender;

import io.reactivex.Single;

import retrofit2.Response;

/**
 * The FCM send API as the notification manager sees it.
 */
public interface FirebaseApiService {

    /**
     * An HTTP error status arrives as a Response, not as an error of the Single. Callers must
     * check it themselves.
     */
    Single<Response<Object>> sendNotification(NotificationSender notificationSender);
}
