/*
 * Sends FCM messages by passing each NotificationSender to a FirebaseApi proxy, which is built
 * once from the given rest service and reused for every send.
 */
package com.dalteria.core.network.api.service;

import com.dalteria.core.model.firebaseNotification.NotificationSender;
import com.dalteria.core.network.RestService;
import com.dalteria.core.network.api.interfaces.FirebaseApi;

import io.reactivex.Single;

import retrofit2.Response;

/**
 * Sends FCM messages through the Retrofit FirebaseApi built by the given rest service.
 */
public class FirebaseApiServiceImpl implements FirebaseApiService {

    private final FirebaseApi firebaseApi;

    public FirebaseApiServiceImpl(RestService restService) {
        // The rest service decides the FCM base URL and the client that adds the key.
        this.firebaseApi = restService.createRestService(FirebaseApi.class);
    }

    @Override
    public Single<Response<Object>> sendNotification(NotificationSender notificationSender) {
        // Returned unsubscribed, so the send happens only when the caller subscribes.
        return firebaseApi.sendNotification(notificationSender);
    }
}
