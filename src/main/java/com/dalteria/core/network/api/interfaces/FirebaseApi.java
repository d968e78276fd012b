package com.dalteria.core.network.api.interfaces;

import com.dalteria.core.model.firebaseNotification.NotificationSender;

import io.reactivex.Single;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Retrofit API interface for Firebase Cloud Messaging.
 * Used for sending notifications to users.
 */
public interface FirebaseApi {

	/**
	 * Sends a notification to the specified recipients.
	 *
	 * @param notificationSender the notification payload
	 * @return response from the FCM API
	 */
	@POST("fcm/send")
	Single<Response<Object>> sendNotification(@Body NotificationSender notificationSender);
}
