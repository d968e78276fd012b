/*
 * Brings the device's push topic subscriptions in line with the channels where chat is currently
 * allowed. The channel list is fetched on an io thread and handled on the main thread. Each
 * qualifying channel is subscribed to its topic, and any other channel stored by the previous run
 * is unsubscribed. The qualifying set then replaces the list in MyChannelsStore for the next run.
 */
package com.dalteria.core.utils.firebaseMessaging;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.dalteria.CompositionRoot;
import com.dalteria.core.domain.ChannelManager;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.dto.insertions.Property;
import com.dalteria.core.stored.my_channels.MyChannelsStore;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class FirebaseMessagingUtils {
	public static void subscribeToChannelTopics(Context context) {
		final ChannelManager channelManager = CompositionRoot.getChannelManager(context);
		final MyChannelsStore myChannelsStore = CompositionRoot.getMyChannelsStore(context);

		CompositeDisposable compositeDisposable = new CompositeDisposable();
		Disposable disposable = channelManager
				.getChannelsCanChat()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(channels -> {
					List<Channel> activeChannels = new ArrayList<>();
					List<Channel> myChannels = myChannelsStore.getMyChannels();

					for(Channel channel: channels) {
						boolean isChatEnabled = false;

						if(channel != null && channel.getProperties() != null) {
							for(Property property : channel.getProperties()) {
								// A channel counts as chat-enabled only if it has an IsChatEnabled
								// property whose value is "True" in any case. If the property
								// appears twice, the last one wins.
								if(property.getPropertyName().equals("IsChatEnabled")) {
									isChatEnabled = property.getPropertyValue().equalsIgnoreCase("True");
								}
							}
						}

						// Status overrides the property: a channel with IsChatEnabled "true" whose
						// status is not "Active" (ignoring case) is still treated as disabled.
						if(channel != null && !channel.getStatus().equalsIgnoreCase("Active")) {
							isChatEnabled = false;
						}

						if(isChatEnabled) {
							activeChannels.add(channel);

							// For example, channel id 42 gives the topic /topics/chat_channel_42.
							FirebaseMessaging.getInstance().subscribeToTopic(String.format("/topics/chat_channel_%d", channel.getId()));
						} else {
							// contains uses Channel.equals, so only channels in the previously
							// stored list are unsubscribed.
							if(myChannels != null && myChannels.contains(channel)) {
								FirebaseMessaging.getInstance().unsubscribeFromTopic(String.format("/topics/chat_channel_%d", channel.getId()));
							}
						}
					}

					myChannelsStore.saveMyChannels(activeChannels);
				}, throwable -> {
					// A failed fetch leaves the stored list and the topic subscriptions as they
					// were.
					System.out.println("error");
					throwable.printStackTrace();
				});

		compositeDisposable.add(disposable);
	}
}
