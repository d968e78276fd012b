/*
 * Turns each incoming chat push message into a system notification that opens the matching chat
 * screen. The user_id and channel_id in the data payload drive every step. The message is dropped
 * if the foreground activity already shows that user or channel. Otherwise a target activity is
 * chosen from the logged-in profile and the stored channels, and the message is recorded as
 * unread. The sender and channel documents are then loaded from Firestore to fill the intent
 * extras before the notification is posted.
 */
package com.dalteria.core.utils.firebaseMessaging;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dalteria.CompositionRoot;
import com.dalteria.MainActivity;
import com.dalteria.DalteriaPushReceiver;
import com.dalteria.MyApplication;
import com.dalteria.R;
import com.dalteria.core.activity.chat.MessageActivity;
import com.dalteria.core.activity.chat.MessageChannelActivity;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.dto.userprofile.UserProfile;
import com.dalteria.core.model.chat.UserForChat;
import com.dalteria.core.model.firebaseNotification.NotificationData;
import com.dalteria.core.stored.my_channels.MyChannelsStore;
import com.dalteria.core.utils.SharedPreferenceUtil;

import java.util.List;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	/**
	 * Must match the id created in setupChannels, because from Android O on a notification whose
	 * channel id was never created is not shown.
	 */
	private String CHANNEL_ID = "default";
	Intent intent = null;

	@Override
	public void onNewToken(String s) {
		super.onNewToken(s);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		sendNotification(remoteMessage);
	}

	private void sendNotification(final RemoteMessage remoteMessage) {
		// Both ids must be numeric strings. The Integer.parseInt calls below throw
		// NumberFormatException for anything else, including a missing key (null).
		final String senderId = remoteMessage.getData().get("user_id");
		final String channelId = remoteMessage.getData().get("channel_id");
		intent = null;
		MyApplication myApp = (MyApplication) getApplicationContext();
		Activity activity = myApp.getCurrentActivity();
		
		if(activity != null) {
			// Activities are matched by simple class name, and only these two chat screens are
			// checked.
			if(activity.getClass().getSimpleName().equals(MessageActivity.class.getSimpleName()) || activity.getClass().getSimpleName().equals(MessageChannelActivity.class.getSimpleName())) {
				UserForChat currentUser = (UserForChat) activity.getIntent().getSerializableExtra("com.dalteria.user.object");
				Channel currentChannel = (Channel) activity.getIntent().getSerializableExtra("com.dalteria.channel.object");
				
				// && binds tighter than ||, so a match on either the open chat's user id or the
				// open channel's id is enough to skip the notification.
				if(currentUser != null && currentUser.getId() == Integer.parseInt(senderId) || currentChannel != null && currentChannel.getId() == Integer.parseInt(channelId)) {
					return ;
				}
			}	
		}

		if(SharedPreferenceUtil.isUserLogged()) {
			UserProfile userProfile = SharedPreferenceUtil.GetCurrentUserProfile();
			
			if(userProfile != null && userProfile.getUserId() == Integer.parseInt(senderId)) {
				intent = new Intent(this, MessageActivity.class);
			}
			else {
				MyChannelsStore myChannelsStore = CompositionRoot.getMyChannelsStore(this);
				List<Channel> channels = myChannelsStore.getMyChannels();
				// The probe Channel carries only the id, so contains finds a stored channel only
				// if Channel.equals matches on id.
				Channel c = new Channel();
				c.setId(Integer.parseInt(channelId));
				
				if(channels.contains(c)) {
					intent = new Intent(this, MessageChannelActivity.class);
				}
			}
		}

		// No target means the user is logged out or the channel is not stored, and the message is
		// dropped before anything is recorded.
		if(intent == null) {
			return;
		}
		// The callbacks below keep this message's target, whatever a later message sets.
		final Intent intent = this.intent;
		
		NotificationData data = new NotificationData(remoteMessage.getData().get("title"),
				remoteMessage.getData().get("message"),
				Integer.parseInt(channelId),
				Integer.parseInt(senderId));
		// Recorded before the Firestore lookups, so the unread entry stays even when a lookup
		// fails and no notification appears.
		CompositionRoot.getUnreadNotificationsStore(this).add(data);

		FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();

		firebaseFirestore.collection
				("users")
				.document(senderId)
				.get()
				.addOnCompleteListener(task -> {
					// toObject gives null for a document that does not exist, so a missing sender
					// and a failed read both stop here without a notification.
					final UserForChat sender = task.isSuccessful() ? task.getResult().toObject(UserForChat.class) : null;

					if(sender == null) {
						return ;
					}

					firebaseFirestore.collection
							("channels")
							.document(channelId)
							.get()
							.addOnCompleteListener(task1 -> {
								final Channel channel = task1.isSuccessful() ? task1.getResult().toObject(Channel.class) : null;

								if(channel == null) {
									return ;
								}
								
								Bundle bundle = new Bundle();
								bundle.putSerializable("com.dalteria.user.object", sender);
								bundle.putSerializable("com.dalteria.channel.object", channel);
								// These are the extra keys read when a message arrives, so while
								// this screen is open, further messages for the same user or
								// channel are suppressed.
								intent.putExtras(bundle);

								String title = remoteMessage.getData().get("title");
								String body = remoteMessage.getData().get("message");

								NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

								Random random = new Random();
								// The value ranges from 0 to 2999 and serves as both the
								// notification id and the PendingIntent request code. A repeated
								// value replaces the earlier notification with that id.
								int randomNotificationIdentifier = random.nextInt(3000);

								// Since android Oreo notification channel is needed.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									setupChannels(notificationManager);
								}

								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

								final PendingIntent pendingIntent;

								if(DalteriaPushReceiver.isBackgroundRunning() == false) {
									pendingIntent = PendingIntent.getActivity(this, randomNotificationIdentifier, intent, PendingIntent.FLAG_ONE_SHOT);
								}
								else {
									Intent mainIntent = new Intent(this, MainActivity.class);
									mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

									// Builds a back stack with the chat screen on top of
									// MainActivity, so Back from the chat lands in MainActivity.
									// FLAG_UPDATE_CURRENT replaces the extras of a pending intent
									// that has the same request code.
									pendingIntent = PendingIntent.getActivities(this, randomNotificationIdentifier, new Intent[]{mainIntent, intent},
											PendingIntent.FLAG_UPDATE_CURRENT);	
								}

								// The sound, vibration and lights set here apply below Android O.
								// From O on, the channel's own settings are used instead.
								NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
										.setSmallIcon(R.drawable.status_bar_notification_icon)
										.setContentTitle(title)
										.setContentText(body)
										.setColor(Color.argb(1, 255, 126, 0))
										.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
										.setVibrate(new long[]{500, 500})
										.setLights(Color.argb(1, 255, 126, 0), 300, 200)
										.setAutoCancel(true)
										.setContentIntent(pendingIntent);

								notificationManager.notify(randomNotificationIdentifier, notificationBuilder.build());
							});

				});
	}

	// Creates NotificationChannel, because it is required by Android Oreo notification
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void setupChannels(NotificationManager notificationManager){
		CharSequence adminChannelName = "channel";
		String adminChannelDescription = "channel";

		NotificationChannel adminChannel;
		adminChannel = new NotificationChannel(CHANNEL_ID, adminChannelName, NotificationManager.IMPORTANCE_HIGH);
		adminChannel.setDescription(adminChannelDescription);
		adminChannel.enableLights(true);
		adminChannel.setLightColor(Color.argb(1, 255, 126, 0));
		adminChannel.enableVibration(true);
		adminChannel.setVibrationPattern(new long[]{500, 500});
		// Runs for every notification. When a channel with this id already exists, Android keeps
		// it, along with any changes the user made, instead of replacing it.
		notificationManager.createNotificationChannel(adminChannel);
	}

}
