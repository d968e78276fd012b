/*
 * Sends a push notification request and reports, as a Boolean, whether the service answered with
 * status 200.
 */
package com.dalteria.core.domain;

import com.dalteria.core.model.firebaseNotification.NotificationSender;

import io.reactivex.Single;

public interface FirebaseNotificationManager {

    Single<Boolean> sendNotification (NotificationSender request);

}
