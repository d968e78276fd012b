package com.dalteria.core.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dalteria.DalteriaPushReceiver;
import com.dalteria.MyApplication;
import com.dalteria.R;
import com.dalteria.core.dto.geofence.PenaltyBox;
import com.dalteria.core.dto.geofence.Region;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.dto.insertions.Insertion;
import com.dalteria.core.dto.userprofile.UserProfile;
import com.dalteria.core.utils.HomePage.MainInsertionList;
import com.dalteria.core.utils.NotificationCenter.NotificationObject;
import com.dalteria.core.utils.NotificationCenter.NotificationType;
import com.dalteria.core.utils.badge.BadgeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manage the Shared preference values
 */
public class SharedPreferenceUtil {

	/**
	 * Name of the main preference file. Every string value below is stored here, while the boolean
	 * geofence flags live in the file named by AVAILABLE_GEOFENCES_SHARED_PREFERENCES.
	 */
	private static final String SHARED = "com.dalteria";

	private static final String LEAVING_ACTIVITIES_REGION_ID_KEY = "dalteria.user.activities.leaving.region.id";

	private static final String CURRENT_MENU_ITEM_KEY = "dalteria.sidemenu.current.position";

	private static final String USER_FB = "FB";

	private static final String USER_TW = "TW";
	

	private static final String INSERTIONS_MAIN_DATA = "dalteria.insertions.list.data";
	
	private static final String INSERTIONS_MAIN_ADV_DATA = "dalteria.insertions.adv.list.data";

	private static final String SUGGESTED_CHANNELS_MAIN = "dalteria.home.main.feed.suggested.channels";
	
	private static final String SUGGESTED_CHANNELS_MAIN_ADV = "dalteria.home.main.feed.suggested.channels.adv";

	private static final String CURRENT_USER_PROFILE = "current.user.profile";

	private static final String NOTIFICATIONS_COUNTER = "dalteria.notification.counter";

	private static final String NOTIFICATIONS_REGION_DATA = "dalteria.notification.channels.region.data";

	private static final String REGION_MONITORING_LIST = "dalteria.region.data.monitoring.list";

	private static final String PENALTY_MONITORING_LIST = "dalteria.penalty.data.monitoring.list";

	private static final String CURRENT_USER_ACCESS_TOKEN = "current.user.access.token";

	protected static final String TAG = "monitoring-geofences";

	private static final String REGION_NOTIFICATION_CURRENT_RESULT = "REGION_NOTIFICATION_CURRENT_RESULT";

	private static final String REFRESH_NOTIFICATION_COUNTER = "com.dalteria.main.notification.counter.refresh";

	private static final String KEY_GEOFENCES_ADDED = "com.google.android.gms.location.Geofence.GEOFENCES_ADDED_KEY";

	private static final String KEY_NOT_SILENTED_GEOFENCE = "com.google.android.gms.location.Geofence.NOT_SILENTED_GEOFENCES_FROM_USER";

	private static final String AVAILABLE_GEOFENCES_SHARED_PREFERENCES = "com.google.android.gms.location.Geofence.SHARED_PREFERENCES_NAME";

	private static final String WALKTHROUGH_SHOWED_KEY = "WALKTHROUGH_SHOWED";

	private static final String SHARED_PREF_VERSION_KEY = "dalteria.shared.pref.version.code";

	private static final String API_PREFERENCE_REQUEST_KEY = "dalteria.geofences.api.pref.request";

	/**
	 * Compare the value related to the Shared Version Id.
	 * 
	 * @return true or false showing if an update is needed
	 */
	public static boolean needToUpdateSharedPreferences() {
		// This checks the bundled version against the stored one, and it also records the bundled
		// version. So it returns true only on the first call after the version number goes up.
		// Example: stored "3", bundled 4 returns true and stores "4"; the next call returns false.
		// Both values must parse as integers, or a NumberFormatException is thrown.
		Integer newVersion = Integer.parseInt(MyApplication.getAppContext().getResources().getString(R.string.shared_version_id));
		String sharedPrefVersion = retrieveSharedPrefVersion();
		if (StringUtils.hasLength(sharedPrefVersion)) {
			Integer sharedVersion = Integer.parseInt(sharedPrefVersion);
			if (newVersion > sharedVersion) {
				updateSharedPrefVersion(newVersion);
				return true;
			}
			return false;
		} else {
			// When no version has been stored yet, the call is treated as an upgrade and the
			// current version is written.
			updateSharedPrefVersion(newVersion);
			return true;
		}
	}

	/**
	 * Store the current version of the Shared preferences
	 * 
	 * @param version the version to store
	 */
	private static void updateSharedPrefVersion(int version) {
		String versionString = String.valueOf(version);
		// The version is stored as a string in the main preference file, like every other value
		// there.
		addToSharedPreferencesByKey(SHARED_PREF_VERSION_KEY, versionString);
	}

	/**
	 * Get the current Shared Preference Version
	 * 
	 * @return the string value
	 */
	private static String retrieveSharedPrefVersion() {
		return readFromSharedPreferencesByKey(SHARED_PREF_VERSION_KEY);
	}

	/**
	 * Save the data in the key
	 * 
	 * @param key
	 * @param data
	 */
	public static void addToSharedPreferencesByKey(String key, String data) {
		SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences(SHARED, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, data);
		// commit() writes synchronously, so a read that follows on any thread sees the value. It
		// also blocks the caller on disk I/O.
		editor.commit();
	}

	/**
	 * Remove the preference for the given key
	 * 
	 * @param key
	 */
	public static void removeFromSharedPreferencesByKey(String key) {
		SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences(SHARED, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		editor.commit();
	}

	/**
	 * Read data from key
	 * 
	 * @param key
	 * @return
	 */
	public static String readFromSharedPreferencesByKey(String key) {
		SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences(SHARED, Context.MODE_PRIVATE);
		// Returns null when the key is absent; callers check it with StringUtils.hasLength.
		return prefs.getString(key, null);
	}

	/**
	 * Read data from key
	 * 
	 * @param key
	 * @return
	 */
	public static boolean readFromRegionSharedPreferencesByKey(String key) {
		SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences(AVAILABLE_GEOFENCES_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// An absent key reads as true. The radar status, the not-silenced chime flag and the
		// inverted walkthrough flag all default to true.
		return prefs.getBoolean(key, true);
	}

	/**
	 * Save a geofences related shared preferences
	 * 
	 * @param key
	 * @param data
	 */
	public static void addToSharedRegionPreferencesByKey(String key, boolean data) {
		SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences(AVAILABLE_GEOFENCES_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, data);
		editor.commit();
	}

	/**
	 * Load the menu preferences item position from shared preferences
	 * 
	 * @return
	 */
	public static int getMenuPosition() {
		String menuIndex = readFromSharedPreferencesByKey(CURRENT_MENU_ITEM_KEY);
		if (StringUtils.hasLength(menuIndex)) {
			return Integer.valueOf(menuIndex);
		}
		// 1 is the home item, also used by setHomeMenuPosition. A stored value that is not a
		// number throws NumberFormatException.
		return 1;
	}

	/**
	 * Set the current menu position to the home item
	 */
	public static void setHomeMenuPosition() {
		updateMenuPosition(1);
	}

	/**
	 * Update the shared preference item
	 * 
	 * @param position
	 */
	public static void updateMenuPosition(int position) {
		addToSharedPreferencesByKey(CURRENT_MENU_ITEM_KEY, String.valueOf(position));
	}

	/**
	 * Set the actual position of the selected menu Item
	 * 
	 * @param position
	 */
	public static void setPosition(int position) {
		addToSharedPreferencesByKey(CURRENT_MENU_ITEM_KEY, Integer.toString(position));
	}

	/**
	 * Retrieve the cached values of the current position
	 * 
	 * @return
	 */
	public static int getCurrentSelectedPosition() {
		int result = 1;

		String menuItem = readFromSharedPreferencesByKey(CURRENT_MENU_ITEM_KEY);
		if (StringUtils.hasLength(menuItem)) {
			result = Integer.parseInt(menuItem);
		} else {
			// Persists the default the first time, so later reads find a stored value.
			setPosition(1);
		}

		return result;
	}

	/**
	 * Load from preferences the activation of the app
	 * 
	 * @return
	 */
	public static boolean GetRadarStatus() {
		// This reads from the geofence preference file, where an absent flag defaults to true.
		return readFromRegionSharedPreferencesByKey(KEY_GEOFENCES_ADDED);
	}

	/**
	 * Store the status of the App running in background
	 * 
	 * @param state
	 */
	public static void UpdateRadarStatus(boolean state) {
		addToSharedRegionPreferencesByKey(KEY_GEOFENCES_ADDED, state);
	}

	/**
	 * Return whether a request to the Geofences API is pending
	 * 
	 * @return
	 */
	public static boolean GeofenceRequestIsPending() {
		String requestStatus = readFromSharedPreferencesByKey(API_PREFERENCE_REQUEST_KEY);

		if (StringUtils.hasLength(requestStatus)) {
			return Boolean.parseBoolean(requestStatus);
		}
		// With no stored value, a request counts as pending, so a fresh install behaves as if a
		// response is still awaited.
		return true;
	}

	/**
	 * Update the status of the Geofences API support
	 * 
	 * @param needResponse
	 */
	public static void SetGeofencePendingRequest(boolean needResponse) {
		addToSharedPreferencesByKey(API_PREFERENCE_REQUEST_KEY, String.valueOf(needResponse));
	}

	/**
	 * Refers to the status Check choice of the user for the reception of the Chimes
	 * 
	 * @return
	 */
	public static boolean GeofenceIsNotSilenced() {
		// The chime flag defaults to true, so geofence alerts are not silenced until the user
		// chooses otherwise.
		return readFromRegionSharedPreferencesByKey(KEY_NOT_SILENTED_GEOFENCE);
	}

	/**
	 * Update the preference about the chime choice of the user
	 * 
	 * @param status
	 */
	public static void UpdateGeofenceSound(boolean status) {
		addToSharedRegionPreferencesByKey(KEY_NOT_SILENTED_GEOFENCE, status);
	}

	/**
	 * Check if a user is logged
	 * 
	 * @return
	 */
	public static boolean isUserLogged() {
		SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences(SHARED, Context.MODE_PRIVATE);
		String accessToken = prefs.getString(CURRENT_USER_ACCESS_TOKEN, null);
		// Being logged in means only that a non-empty token is stored. The profile is not checked
		// here; see isGuestUser.
		return StringUtils.hasLength(accessToken);
	}

	/**
	 * Read from the shared the current access token, if exists
	 * 
	 * @return
	 */
	public static String GetUserAccessToken() {
		if (isUserLogged()) {
			return readFromSharedPreferencesByKey(CURRENT_USER_ACCESS_TOKEN);
		}

		// Returns an empty string rather than null when no token is stored.
		return "";
	}

	/**
	 * Retrieve the current UserProfile from shared pref
	 * 
	 * @return UserProfile or null
	 */
	public static UserProfile GetCurrentUserProfile() {
		String userProfileJson = readFromSharedPreferencesByKey(CURRENT_USER_PROFILE);

		if (StringUtils.hasLength(userProfileJson)) {
			// Returns null when nothing is stored. The result of the conversion is passed through
			// as is.
			return ObjectUtil.convertToObject(new TypeReference<UserProfile>() {
			}, userProfileJson);
		}
		return null;
	}

	public static boolean isFacebookUser() {
		UserProfile userProfile = GetCurrentUserProfile();
		// The type comparison ignores case, so "fb" and "Fb" also match. A profile whose type is
		// null throws NullPointerException.
		return userProfile != null && userProfile.getType().toUpperCase().equals(USER_FB);
	}
	
	public static boolean isTwitterUser() {
		UserProfile userProfile = GetCurrentUserProfile();
		return userProfile != null && userProfile.getType().toUpperCase().equals(USER_TW);
	}

	/**
	 * Remove all the shared preferences values
	 */
	public static void cleanSharedPreferences() {
		// The counter must be reset before removeRegionPreference. The reset cancels status-bar
		// notifications by reading the stored notification list, and that list is deleted right
		// after.
		resetNotificationCounter();
		eraseAllSharedPreference();
		removeRegionPreference();
		// Passing false stores true under the inverted walkthrough key, so the walkthrough shows
		// again after a wipe.
		setWalkthroughShowed(false);
	}

	/**
	 * Remove all the preferences when is needed
	 */
	private static void eraseAllSharedPreference() {
		// Only the keys listed here are removed. Other keys in the file, including the stored
		// version, stay.
		removeFromSharedPreferencesByKey(CURRENT_MENU_ITEM_KEY);
		removeFromSharedPreferencesByKey(CURRENT_USER_ACCESS_TOKEN);
		removeFromSharedPreferencesByKey(CURRENT_USER_PROFILE);
		removeFromSharedPreferencesByKey(INSERTIONS_MAIN_DATA);
		removeFromSharedPreferencesByKey(INSERTIONS_MAIN_ADV_DATA);
		removeFromSharedPreferencesByKey(SUGGESTED_CHANNELS_MAIN);
		removeFromSharedPreferencesByKey(SUGGESTED_CHANNELS_MAIN_ADV);
		removeFromSharedPreferencesByKey(API_PREFERENCE_REQUEST_KEY);
	}

	/**
	 * Remove all the region related preferences
	 */
	private static void removeRegionPreference() {
		removeFromSharedPreferencesByKey(KEY_GEOFENCES_ADDED);
		removeFromSharedPreferencesByKey(KEY_NOT_SILENTED_GEOFENCE);
		removeFromSharedPreferencesByKey(REGION_MONITORING_LIST);
		removeFromSharedPreferencesByKey(NOTIFICATIONS_REGION_DATA);
		removeFromSharedPreferencesByKey(PENALTY_MONITORING_LIST);
		removeFromSharedPreferencesByKey(LEAVING_ACTIVITIES_REGION_ID_KEY);
	}

	/**
	 * Retrieve the Channel Object by the Channel Id field
	 * 
	 * @param channelId
	 * @return
	 */
	public static Channel getChannelById(int channelId) {
		// Looks in the main insertions first, then in the advertising ones. The first insertion
		// whose channel id matches wins.
		List<Insertion> insertions = new ArrayList<Insertion>();
		List<Insertion> advInsertions = new ArrayList<Insertion>();
		String insertionsMainData = readFromSharedPreferencesByKey(INSERTIONS_MAIN_DATA);
		String advinsertionsMainData = readFromSharedPreferencesByKey(INSERTIONS_MAIN_ADV_DATA);

		if (StringUtils.hasLength(insertionsMainData)) {
			insertions = ObjectUtil.convertToObject(new TypeReference<List<Insertion>>() {
			}, insertionsMainData);
			if (insertions != null && insertions.size() > 0) {
				for (Insertion insertion : insertions) {
					if (insertion.getChannel().getId() == channelId) {
						Channel chan = insertion.getChannel();
						Log.d("TEST", String.valueOf(chan.getSubscriptionId()));
						return chan;
					}
				}
			}
		}

		if (StringUtils.hasLength(advinsertionsMainData)) {
			advInsertions = ObjectUtil.convertToObject(new TypeReference<List<Insertion>>() {
			}, advinsertionsMainData);
			if (advInsertions != null && advInsertions.size() > 0) {
				for (Insertion insertion : advInsertions) {
					if (insertion.getChannel().getId() == channelId) {
						Channel chan = insertion.getChannel();
						Log.d("TEST", String.valueOf(chan.getSubscriptionId()));
						return chan;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Update the channel subscription by the channel Id
	 * 
	 * @param channelId
	 * @param subscriptionId
	 */
	public static void updateChannelSubscriptionByChannelId(int channelId,
			int subscriptionId) {
		// Every cached insertion of the channel, in both the main and the advertising list, gets
		// the new subscription id and is marked as followed.
		List<Insertion> insertions = new ArrayList<>();
		List<Insertion> advInsertions = new ArrayList<>();
		Channel channel = new Channel();
		String insertionsMainData = readFromSharedPreferencesByKey(INSERTIONS_MAIN_DATA);
		String advinsertionsMainData = readFromSharedPreferencesByKey(INSERTIONS_MAIN_ADV_DATA);
		if (StringUtils.hasLength(insertionsMainData)) {
			insertions = ObjectUtil.convertToObject(new TypeReference<List<Insertion>>() {
			}, insertionsMainData);
			if (insertions != null && insertions.size() > 0) {
				List<Insertion> allInsertionsByChannelId = new ArrayList<>();
				for (Insertion insertion : insertions) {
					if (insertion.getChannel().getId() == channelId) {
						channel = insertion.getChannel();
						channel.setSubscriptionId(subscriptionId);
						channel.setUserIsFollower(true);
						allInsertionsByChannelId.add(insertion);
					}
				}

				// All matching insertions are given the one Channel instance taken from the last
				// match. With no match, this is the blank Channel created above; since toModify is
				// empty, nothing changes.
				List<Insertion> allObj = updateAllInsertionChannels(insertions,
						allInsertionsByChannelId, channel);

				addToSharedPreferencesByKey(INSERTIONS_MAIN_DATA,
						ObjectUtil.convertToString(allObj));
			}
		}
		
		if (StringUtils.hasLength(advinsertionsMainData)) {
			advInsertions = ObjectUtil.convertToObject(new TypeReference<List<Insertion>>() {
			}, advinsertionsMainData);
			if (advInsertions != null && advInsertions.size() > 0) {
				List<Insertion> allInsertionsByChannelId = new ArrayList<>();
				for (Insertion insertion : advInsertions) {
					if (insertion.getChannel().getId() == channelId) {
						channel = insertion.getChannel();
						channel.setSubscriptionId(subscriptionId);
						channel.setUserIsFollower(true);
						allInsertionsByChannelId.add(insertion);
					}
				}

				List<Insertion> allObj = updateAllInsertionChannels(advInsertions,
						allInsertionsByChannelId, channel);

				addToSharedPreferencesByKey(INSERTIONS_MAIN_ADV_DATA,
						ObjectUtil.convertToString(allObj));
			}
		}
	}

	/**
	 * Remove the subscription of the user for this channel
	 * 
	 * @param channelId
	 */
	public static void updateChannelForUnsubscriptionByChannelId(int channelId) {
		// The reverse of the subscribe update. It uses subscription id 0 and clears the follower
		// flag, and 0 is what the merge methods treat as "not subscribed".
		List<Insertion> insertions = new ArrayList<>();
		List<Insertion> advInsertions = new ArrayList<>();
		Channel channel = new Channel();
		String insertionsMainData = readFromSharedPreferencesByKey(INSERTIONS_MAIN_DATA);
		String advinsertionsMainData = readFromSharedPreferencesByKey(INSERTIONS_MAIN_ADV_DATA);
		
		if (StringUtils.hasLength(insertionsMainData)) {
			insertions = ObjectUtil.convertToObject(new TypeReference<List<Insertion>>() {
			}, insertionsMainData);
			if (insertions != null && insertions.size() > 0) {
				List<Insertion> allInsertionsByChannelId = new ArrayList<>();
				for (Insertion insertion : insertions) {
					if (insertion.getChannel().getId() == channelId) {
						channel = insertion.getChannel();
						channel.setSubscriptionId(0);
						channel.setUserIsFollower(false);
						allInsertionsByChannelId.add(insertion);
					}
				}

				List<Insertion> allObj = updateAllInsertionChannels(insertions,
						allInsertionsByChannelId, channel);

				addToSharedPreferencesByKey(INSERTIONS_MAIN_DATA,
						ObjectUtil.convertToString(allObj));
			}
		}
		
		if (StringUtils.hasLength(advinsertionsMainData)) {
			advInsertions = ObjectUtil.convertToObject(new TypeReference<List<Insertion>>() {
			}, advinsertionsMainData);
			if (advInsertions != null && advInsertions.size() > 0) {
				List<Insertion> allInsertionsByChannelId = new ArrayList<>();
				for (Insertion insertion : advInsertions) {
					if (insertion.getChannel().getId() == channelId) {
						channel = insertion.getChannel();
						channel.setSubscriptionId(0);
						channel.setUserIsFollower(false);
						allInsertionsByChannelId.add(insertion);
					}
				}

				List<Insertion> allObj = updateAllInsertionChannels(advInsertions,
						allInsertionsByChannelId, channel);

				addToSharedPreferencesByKey(INSERTIONS_MAIN_ADV_DATA,
						ObjectUtil.convertToString(allObj));
			}
		}
	}

	/**
	 * Set the new channel of the user objects
	 * 
	 * @param mainObjects
	 * @param toModify
	 * @param channel
	 * @return
	 */
	private static List<Insertion> updateAllInsertionChannels(
			List<Insertion> mainObjects, List<Insertion> toModify,
			Channel channel) {
		// The modified insertions are moved to the end of the list. Example: stored [A, B, C] with
		// B modified gives [A, C, B].
		List<Insertion> allObj = new ArrayList<>();

		for (Insertion insertion : toModify) {
			insertion.setChannel(channel);
			allObj.add(insertion);
		}

		allObj = mergeList(mainObjects, allObj);

		return allObj;
	}

	/**
	 * Return the merged list
	 * 
	 * @param insertions
	 * @param allObj
	 * @return
	 */
	private static List<Insertion> mergeList(List<Insertion> insertions,
			List<Insertion> allObj) {
		// Identity is insertion id plus channel id (see existObjectInList). Entries of insertions
		// that match one in allObj are dropped in favour of the allObj copy.
		List<Insertion> obj = new ArrayList<>();
		for (Insertion insertion : insertions) {
			if (!existObjectInList(allObj, insertion)) {
				obj.add(insertion);
			}
		}
		obj.addAll(allObj);
		return obj;
	}

	/**
	 * Get the insertion by the Id
	 * 
	 * @param id
	 * @return
	 */
	public static Insertion getInsertionById(int id) {
		// Matches on insertion id alone, checking the main list before the advertising list.
		List<Insertion> insertions = new ArrayList<>();
		List<Insertion> advInsertions = new ArrayList<>();
		String insertionsMainData = readFromSharedPreferencesByKey(INSERTIONS_MAIN_DATA);
		String advinsertionsMainData = readFromSharedPreferencesByKey(INSERTIONS_MAIN_ADV_DATA);
		if (StringUtils.hasLength(insertionsMainData)) {
			insertions = ObjectUtil.convertToObject(new TypeReference<List<Insertion>>() {
			}, insertionsMainData);
			if (insertions != null && insertions.size() > 0) {
				for (Insertion insertion : insertions) {
					if (insertion.getId() == id) {
						return insertion;
					}
				}
			}
		}
		
		if (StringUtils.hasLength(advinsertionsMainData)) {
			advInsertions = ObjectUtil.convertToObject(new TypeReference<List<Insertion>>() {
			}, advinsertionsMainData);
			if (advInsertions != null && advInsertions.size() > 0) {
				for (Insertion insertion : advInsertions) {
					if (insertion.getId() == id) {
						return insertion;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Get the insertion by the Id and by the channel Id
	 * 
	 * @param id
	 * @param channelId
	 * @return
	 */
	public static Insertion getInsertionByIdAndByChannelId(int id,
			int channelId) {
		// Both the insertion id and its channel id must match. The same insertion id under another
		// channel is skipped.
		List<Insertion> insertions = new ArrayList<>();
		List<Insertion> advInsertions = new ArrayList<>();
		String insertionsMainData = readFromSharedPreferencesByKey(INSERTIONS_MAIN_DATA);
		String advinsertionsMainData = readFromSharedPreferencesByKey(INSERTIONS_MAIN_ADV_DATA);
		if (StringUtils.hasLength(insertionsMainData)) {
			insertions = ObjectUtil.convertToObject(new TypeReference<List<Insertion>>() {
			}, insertionsMainData);
			if (insertions != null && insertions.size() > 0) {
				for (Insertion insertion : insertions) {
					if (insertion.getId() == id
							&& insertion.getChannel().getId() == channelId) {
						return insertion;
					}
				}
			}
		}
		
		if (StringUtils.hasLength(advinsertionsMainData)) {
			advInsertions = ObjectUtil.convertToObject(new TypeReference<List<Insertion>>() {
			}, advinsertionsMainData);
			if (advInsertions != null && advInsertions.size() > 0) {
				for (Insertion insertion : advInsertions) {
					if (insertion.getId() == id
							&& insertion.getChannel().getId() == channelId) {
						return insertion;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Load all the currently available regions
	 * 
	 * @param newRegions
	 */
	public static void addRegionsToSharedPreferences(List<Region> newRegions) {
		// Regions are merged by id, and an incoming region replaces a stored one with the same id.
		// The stored order is not kept, because the list is rebuilt from HashMap values.
		List<Region> regions = new ArrayList<Region>();

		SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences(SHARED, Context.MODE_PRIVATE);
		String sharedPrefData = prefs.getString(REGION_MONITORING_LIST, null);

		if (StringUtils.hasLength(sharedPrefData)) {
			regions = ObjectUtil.convertToObject(new TypeReference<List<Region>>() {
			}, sharedPrefData);

			Map<Integer, Region> mappedRegions = new HashMap<Integer, Region>();
			for (Region region : regions) {
				mappedRegions.put(region.getId(), region);
			}

			for (Region newRegion : newRegions) {
				mappedRegions.put(newRegion.getId(), newRegion);
			}

			regions.clear();
			regions.addAll(mappedRegions.values());

			String newRegionsString = ObjectUtil.convertToString(regions);
			addToSharedPreferencesByKey(REGION_MONITORING_LIST,
					newRegionsString);
		} else {
			addToSharedPreferencesByKey(REGION_MONITORING_LIST,
					ObjectUtil.convertToString(newRegions));
		}
	}

	private static boolean checkForDuplicateRegion(List<Region> regions,
			Region region) {
		for (Region reg : regions) {
			if (reg.getId() == region.getId()) {
				return true;
			}
		}
		return false;
	}

	private static void updateElementInList(List<Region> regions, Region region) {
		for (Region reg : regions) {
			reg.getId();
			region.getId();
		}
	}

	/**
	 * Get the region by the ID
	 * 
	 * @param regionId
	 * @return
	 */
	public static Region getRegionById(int regionId) {
		// If several stored regions share the id, the last one wins. Returns null when none match
		// or nothing is stored.
		Region result = null;
		SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences(SHARED, Context.MODE_PRIVATE);
		String sharedPrefData = prefs.getString(REGION_MONITORING_LIST, null);
		List<Region> regions = new ArrayList<Region>();
		if (StringUtils.hasLength(sharedPrefData)) {
			regions = ObjectUtil.convertToObject(new TypeReference<List<Region>>() {
			}, sharedPrefData);
			for (Region region : regions) {
				if (region.getId() == regionId) {
					result = region;
				}
			}
		}

		return result;
	}

	/**
	 * Return the true or false by looking at the existence in local data of a media insertion by the announcement Id
	 * 
	 * @param announcementId
	 * @return
	 */
	public static Boolean existsMediaInsertionByAnnouncementId(int announcementId) {
		// True only for a MEDIA notification whose region carries this announcement id. The same
		// id on another notification type does not count.
		List<NotificationObject> notifications = loadAllNotificationsFromSharedPreferences();
		for (NotificationObject notification : notifications) {
			int notAnnouncId = notification.getRegion().getAnnouncementId();
			if (notAnnouncId == announcementId) {
				if (notification.getNotificationType().equals(NotificationType.MEDIA)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Return true if the Id of the triggered region is not present in locla data
	 * 
	 * @param regionId
	 * @return
	 */
	public static Boolean TriggeredRegionIsNOTIntoLocalData(int regionId) {
		// Any notification type for the region counts as present.
		List<NotificationObject> notifications = loadAllNotificationsFromSharedPreferences();
		for (NotificationObject notObj : notifications) {
			int notRegionId = notObj.getRegion().getId();
			if (notRegionId == regionId) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Add the regionId to the cached leaving regions
	 * 
	 * @param regionId
	 */
	public static void addRegionIdToLeavingSharedPreferences(int regionId) {
		// Ids are appended without checking for duplicates. If the stored text parses to an empty
		// list, nothing is written.
		String leavingLocalData = readFromSharedPreferencesByKey(LEAVING_ACTIVITIES_REGION_ID_KEY);
		if (StringUtils.hasLength(leavingLocalData)) {
			List<Integer> existingIds = ObjectUtil.convertToObject(
					new TypeReference<List<Integer>>() {
					}, leavingLocalData);
			if (existingIds != null && existingIds.size() > 0) {
				existingIds.add(regionId);
				addToSharedPreferencesByKey(LEAVING_ACTIVITIES_REGION_ID_KEY,
						ObjectUtil.convertToString(existingIds));
			}
		} else {
			List<Integer> leavingRegions = new ArrayList<Integer>();
			leavingRegions.add(regionId);
			addToSharedPreferencesByKey(LEAVING_ACTIVITIES_REGION_ID_KEY,
					ObjectUtil.convertToString(leavingRegions));
		}
	}

	/**
	 * Return true is the the leaving activity region is not present into Shared Preferences
	 * 
	 * @param regionId
	 * @return
	 */
	public static Boolean LeavingRegionIsNOTIntoLocalData(int regionId) {
		// Integer is compared with int here, which unboxes, so the values are compared rather than
		// the references.
		List<Integer> leavingIds = loadAllLeavingRegionSharedPreferences();

		for (Integer leavingId : leavingIds) {
			if (leavingId == regionId) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Load the LeavingRegionItem from shared preferences
	 * 
	 * @return
	 */
	private static List<Integer> loadAllLeavingRegionSharedPreferences() {
		List<Integer> leavingRegions = new ArrayList<Integer>();
		String leavingLocalData = readFromSharedPreferencesByKey(LEAVING_ACTIVITIES_REGION_ID_KEY);
		if (StringUtils.hasLength(leavingLocalData)) {
			leavingRegions = ObjectUtil.convertToObject(
					new TypeReference<List<Integer>>() {
					}, leavingLocalData);
		}
		return leavingRegions;
	}

	/**
	 * Add a new region with region name and region Id to the NotificationObject list of SharedPreferences.
	 * 
	 * @param region
	 * @param notType
	 */
	public static void addNotificationToSharedData(Region region, NotificationType notType) {
		// Every call raises the unread counter and broadcasts a refresh, even when the stored text
		// did not parse and nothing was appended.
		Log.d("monitoring-geofences", "Adding to cache REGION ID " + region.getId() + " notificationType " + notType.toString());
		String notificationsData = readFromSharedPreferencesByKey(NOTIFICATIONS_REGION_DATA);
		if (StringUtils.hasLength(notificationsData)) {
			List<NotificationObject> notificationLocalData = ObjectUtil.convertToObject(new TypeReference<List<NotificationObject>>() {
			}, notificationsData);
			if (notificationLocalData != null) {
				NotificationObject notificationObj = new NotificationObject();
				notificationObj.setNotificationType(notType);
				notificationObj.setRegion(region);
				notificationObj.setTimestamp(DateUtil.currentDate());
				notificationLocalData.add(notificationObj);
				// adding to existing preferences list
				String notifications = ObjectUtil.convertToString(notificationLocalData);
				addToSharedPreferencesByKey(NOTIFICATIONS_REGION_DATA, notifications);
			}
		} else {
			List<NotificationObject> notifications = new ArrayList<NotificationObject>();
			NotificationObject notificationObj = new NotificationObject();
			notificationObj.setNotificationType(notType);
			notificationObj.setRegion(region);
			notificationObj.setTimestamp(DateUtil.currentDate());
			notifications.add(notificationObj);

			String notificationsNew = ObjectUtil.convertToString(notifications);
			addToSharedPreferencesByKey(NOTIFICATIONS_REGION_DATA, notificationsNew);
		}

		broadcastRefreshNotificationCounter();
	}

	/**
	 * Check for duplicate notitifcation by using the Channel Id
	 * 
	 * @param region
	 * 
	 * @return
	 */
	public static boolean channelExist(Region region) {
		// Only CHANNEL-type notifications are checked, and the match is on channel id, not region
		// id.
		boolean result = false;

		List<NotificationObject> notifications = loadChannelsNotificationsFromSharedPreferences();

		for (NotificationObject notificationObject : notifications) {
			int channelIdLocalData = notificationObject.getRegion().getChannelId();
			if (channelIdLocalData == region.getChannelId()) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Increase the notifications counter and broadcast the refresh of the counter, called each time a notification is added.
	 */
	private static void broadcastRefreshNotificationCounter() {
		increaseNotificationCounter();
		// Receivers registered for REGION_NOTIFICATION_CURRENT_RESULT re-read the counter. The
		// extra marks this broadcast as an increment refresh.
		Intent intent = new Intent(REGION_NOTIFICATION_CURRENT_RESULT);
		intent.putExtra(REFRESH_NOTIFICATION_COUNTER, "true");
		LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
	}

	/**
	 * Add 1 to the current notifications counter, used from broadcastRefreshNotificationCounter()
	 */
	private static void increaseNotificationCounter() {
		int currentNotifications = getNotificationsCount();
		// Both branches store the current value plus one; a missing counter, read as 0, becomes 1.
		if (currentNotifications != 0) {
			currentNotifications += 1;
			updateNotificationsNumb(currentNotifications);
		} else {
			currentNotifications = 1;
			updateNotificationsNumb(currentNotifications);
		}

		/**
		 * The badge is set only if the app is running in background
		 */
		if (DalteriaPushReceiver.isBackgroundRunning()) {
			BadgeUtils.setBadge(MyApplication.getAppContext(), getNotificationsCount());
		}
	}

	/**
	 * Reset the notification counter to 0
	 */
	public static void resetNotificationCounter() {
		// Removing the key, instead of storing "0", is how a zero count is represented;
		// getNotificationsCount reads a missing key as 0.
		removeFromSharedPreferencesByKey(NOTIFICATIONS_COUNTER);

		// Refresh the UI from the counter situation
		Intent intent = new Intent(REGION_NOTIFICATION_CURRENT_RESULT);
		LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);

		// Remove the badge
		BadgeUtils.clearBadge(MyApplication.getAppContext());

		// remove status bar notification
		deleteStatusBarNotification();
	}

	/**
	 * Remove all the present scheduled notification in the Status Bar
	 */
	private static void deleteStatusBarNotification() {
		// Status-bar notifications are posted with the region id as their notification id, so each
		// stored notification's region id is cancelled.
		List<NotificationObject> notifications = loadAllNotificationsFromSharedPreferences();
		for (NotificationObject notification : notifications) {
			cancelNotification(MyApplication.getAppContext(), notification.getRegion().getId());
		}
	}

	private static void cancelNotification(Context context, int notificationId) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(notificationId);
	}

	/**
	 * Get the notification counter, or null if it is 0
	 * 
	 * @return
	 */
	public static String getNotificationsCounter() {
		String result = null;
		int notCounter = getNotificationsCount();
		// Returns null instead of "0", so callers can hide the counter.
		if (notCounter != 0) {
			result = String.valueOf(notCounter);
		}

		return result;
	}

	/**
	 * Decrease the notificationsCounter by one
	 */
	private static void decreaseNotificationCounter() {
		int currentCounter = getNotificationsCount();
		// A count of 0 is left untouched. A count of 1 goes through a full reset, which also
		// clears the badge and cancels status-bar notifications, rather than being stored as 0.
		if (currentCounter != 0) {
			if (currentCounter >= 2) {
				currentCounter -= 1;
				updateNotificationsNumb(currentCounter);

				/**
				 * The badge is set only if the app is running in background
				 */
				if (DalteriaPushReceiver.isBackgroundRunning()) {
					BadgeUtils.setBadge(MyApplication.getAppContext(), getNotificationsCount());
				}

				// Broadcast the refresh of the counter
				Intent intent = new Intent(REGION_NOTIFICATION_CURRENT_RESULT);
				LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
			} else {
				// Remove it from Preferences
				resetNotificationCounter();

				// Broadcast the refresh of the counter
				Intent intent = new Intent(REGION_NOTIFICATION_CURRENT_RESULT);
				LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
			}
		}
	}

	/**
	 * Update the preference of the number of Notifications
	 * 
	 * @param i
	 */
	private static void updateNotificationsNumb(int i) {
		String numbOfNotifications = String.valueOf(i);
		addToSharedPreferencesByKey(NOTIFICATIONS_COUNTER, numbOfNotifications);
	}

	/**
	 * Get the number of the current notifications received, like the counter not 0
	 * 
	 * @return
	 */
	private static int getNotificationsCount() {
		int notificationsCount = 0;
		// A stored value that is not a number reads as 0 instead of throwing.
		try {
			String currentNotification = readFromSharedPreferencesByKey(NOTIFICATIONS_COUNTER);
			if (StringUtils.hasLength(currentNotification)) {
				notificationsCount = Integer.parseInt(currentNotification);
			}
		} catch (Exception e) {
			return notificationsCount;
		}
		return notificationsCount;
	}

	/**
	 * Return the timestamp for the notification by it's Id
	 * 
	 * @param regionId
	 * @return
	 */
	public static Date getNotificationTimestampByRegionId(int regionId) {
		// If several notifications share the region id, the timestamp of the last one is returned.
		// Returns null when none match.
		Date result = null;
		List<NotificationObject> notifications = loadAllNotificationsFromSharedPreferences();
		if (listIsNotEmpty(notifications)) {

			for (NotificationObject notification : notifications) {
				if (notification.getRegion().getId() == regionId) {
					result = notification.getTimestamp();
				}
			}

		}
		return result;
	}

	/**
	 * Load all the notification
	 * 
	 * @return
	 */
	public static List<NotificationObject> loadAllNotificationsFromSharedPreferences() {
		// Returns an empty list, never null, when nothing is stored. If stored text is present,
		// the converted result is returned as is.
		List<NotificationObject> result = new ArrayList<NotificationObject>();
		String notificationsData = readFromSharedPreferencesByKey(NOTIFICATIONS_REGION_DATA);
		if (StringUtils.hasLength(notificationsData)) {
			result = ObjectUtil.convertToObject(new TypeReference<List<NotificationObject>>() {
			}, notificationsData);
		}

		return result;
	}

	/**
	 * Load all the insertions notifications from shared preferences
	 * 
	 * @return
	 */
	public static List<NotificationObject> loadInsertionsNotificationsFromSharedPreferences() {
		// Keeps only INSERTION-type notifications. The CHANNEL and MEDIA loaders below follow the
		// same pattern.
		List<NotificationObject> result = new ArrayList<NotificationObject>();
		List<NotificationObject> resultToReturn = new ArrayList<NotificationObject>();
		String notificationsData = readFromSharedPreferencesByKey(NOTIFICATIONS_REGION_DATA);
		if (StringUtils.hasLength(notificationsData)) {
			result = ObjectUtil.convertToObject(new TypeReference<List<NotificationObject>>() {
			}, notificationsData);
		}

		for (NotificationObject noti : result) {
			if (noti.getNotificationType().equals(NotificationType.INSERTION)) {
				resultToReturn.add(noti);
			}
		}

		return resultToReturn;
	}

	/**
	 * Load all the channels notifications from shared preferences
	 * 
	 * @return
	 */
	public static List<NotificationObject> loadChannelsNotificationsFromSharedPreferences() {
		List<NotificationObject> result = new ArrayList<NotificationObject>();
		List<NotificationObject> resultToReturn = new ArrayList<NotificationObject>();
		String notificationsData = readFromSharedPreferencesByKey(NOTIFICATIONS_REGION_DATA);
		if (StringUtils.hasLength(notificationsData)) {
			result = ObjectUtil.convertToObject(new TypeReference<List<NotificationObject>>() {
			}, notificationsData);
		}

		for (NotificationObject noti : result) {
			if (noti.getNotificationType().equals(NotificationType.CHANNEL)) {
				resultToReturn.add(noti);
			}
		}

		return resultToReturn;
	}

	/**
	 * Load all the media notifications from shared preferences
	 * 
	 * @return
	 */
	public static List<NotificationObject> loadMediaNotificationsFromSharedPreferences() {
		List<NotificationObject> result = new ArrayList<NotificationObject>();
		List<NotificationObject> resultToReturn = new ArrayList<NotificationObject>();
		String notificationsData = readFromSharedPreferencesByKey(NOTIFICATIONS_REGION_DATA);
		if (StringUtils.hasLength(notificationsData)) {
			result = ObjectUtil.convertToObject(new TypeReference<List<NotificationObject>>() {
			}, notificationsData);
		}

		for (NotificationObject noti : result) {
			if (noti.getNotificationType().equals(NotificationType.MEDIA)) {
				resultToReturn.add(noti);
			}
		}

		return resultToReturn;
	}

	/**
	 * Set to 'read' all the media about an announcement in the SharedPreferences
	 * 
	 * @param announcementId
	 */
	public static void setMediaNotificationAsReadByAnnouncementId(int announcementId) {
		// Only MEDIA notifications for the announcement are marked as displayed. The whole list is
		// then written back, even when nothing matched.
		List<NotificationObject> notificationLocalData = loadAllNotificationsFromSharedPreferences();

		for (NotificationObject noti : notificationLocalData) {
			if (noti.getNotificationType() == NotificationType.MEDIA) {
				if (noti.getRegion().getAnnouncementId() == announcementId) {
					noti.setDisplayed(true);
				}

			}
		}

		String notifications = ObjectUtil.convertToString(notificationLocalData);
		addToSharedPreferencesByKey(NOTIFICATIONS_REGION_DATA, notifications);

	}

	/**
	 * Load the media notification by it's AnnouncementId
	 * 
	 * @param announcementId
	 * 
	 * @return
	 */
	public static NotificationObject loadMediaNotificationByAnnouncementId(int announcementId) {

		// Returns an empty NotificationObject rather than null when nothing matches, so callers
		// must check its content, not null.
		NotificationObject result = new NotificationObject();
		List<NotificationObject> notificationsData = loadMediaNotificationsFromSharedPreferences();

		for (NotificationObject noti : notificationsData) {
			if (noti.getRegion().getAnnouncementId() == announcementId) {
				result = noti;
				break;
			}
		}

		return result;
	}

	/**
	 * Return an empty map of region Ids and timestamps
	 * 
	 * @return
	 */
	public static HashMap<Integer, Date> loadNotificationsTimestamps() {
		// Always returns a new, empty map; nothing is read from preferences.
		return new HashMap<Integer, Date>();
	}

	/**
	 * Remove the notificationObj type element from the SharedPreferences NOTIFICATIONS_REGION_DATA
	 * 
	 * @param notificationType
	 */
	public static void removeNotificationFromRegionData(NotificationType notificationType) {
		// Drops every notification of the given type. The key is removed entirely when nothing
		// remains, so later reads see "nothing stored".
		List<NotificationObject> notificationsLocalData = loadAllNotificationsFromSharedPreferences();

		if (listIsNotEmpty(notificationsLocalData)) {
			for (Iterator<NotificationObject> it = notificationsLocalData.iterator(); it.hasNext();) {
				NotificationObject notObj = it.next();
				if (notObj.getNotificationType().equals(notificationType)) {
					it.remove();
				}
			}

			if (listIsNotEmpty(notificationsLocalData)) {
				addToSharedPreferencesByKey(NOTIFICATIONS_REGION_DATA, ObjectUtil.convertToString(notificationsLocalData));
			} else {
				removeFromSharedPreferencesByKey(NOTIFICATIONS_REGION_DATA);
			}
		}
	}

	/**
	 * Set the notification type related to the region Id as read
	 * 
	 * @param regionId
	 * @param notificationType
	 * @param decreaseCounter
	 * 
	 */
	public static void setReadNotificationItemRegionById(int regionId, NotificationType notificationType, boolean decreaseCounter) {
		// Marks all notifications for the region and type as read. The counter is decreased once
		// per call, not once per match, and only when decreaseCounter is true.
		List<NotificationObject> notificationsLocalData = loadAllNotificationsFromSharedPreferences();

		if (listIsNotEmpty(notificationsLocalData)) {
			for (NotificationObject notificationObject : notificationsLocalData) {
				if (notificationObject.getRegion().getId() == regionId) {
					if (notificationObject.getNotificationType().equals(notificationType)) {
						notificationObject.setRead(true);
						// indexOf finds the same object through equals, so this set rewrites the
						// element in place.
						notificationsLocalData.set(notificationsLocalData.indexOf(notificationObject), notificationObject);
					}
				}
			}

			addToSharedPreferencesByKey(NOTIFICATIONS_REGION_DATA, ObjectUtil.convertToString(notificationsLocalData));
		}

		if (decreaseCounter) {
			decreaseNotificationCounter();
		}
	}

	/**
	 * Boolean result for the local data notifications, by finding the regionId into the data
	 * 
	 * @param regionId
	 * @return
	 */
	public static boolean existsNotificationByRegionId(int regionId) {
		boolean result = false;
		List<NotificationObject> notificationsLocalData = loadAllNotificationsFromSharedPreferences();

		if (listIsNotEmpty(notificationsLocalData)) {
			for (NotificationObject notificationObject : notificationsLocalData) {
				if (notificationObject.getRegion().getId() == regionId) {
					return true;
				}
			}
		}

		return result;
	}

	/**
	 * Exists already a timestamp for this notification
	 * 
	 * @param regionId
	 * @return
	 */
	public static boolean existsNotificationTimestampByRegionId(int regionId) {
		boolean result = false;
		List<NotificationObject> notificationsLocalData = loadAllNotificationsFromSharedPreferences();

		if (listIsNotEmpty(notificationsLocalData)) {
			for (NotificationObject notificationObject : notificationsLocalData) {
				if (notificationObject.getRegion().getId() == regionId) {
					return true;
				}
			}
		}

		return result;
	}

	/**
	 * Update the timestamp for the notification with region Id, if exists.
	 * 
	 * @param regionId
	 * @param timestamp
	 */
	public static void updateNotificationTimestamp(int regionId, Date timestamp) {
		// Changes the timestamp of the region's notifications before the whole list is written
		// back.
		Log.d("monitoring-geofences", "updateNotificationTimestamp to cache REGION ID " + regionId);
		List<NotificationObject> notificationsLocalData = loadAllNotificationsFromSharedPreferences();

		if (listIsNotEmpty(notificationsLocalData)) {
			for (NotificationObject notificationObject : notificationsLocalData) {
				if (notificationObject.getRegion().getId() == regionId) {
					notificationObject.setTimestamp(timestamp);
				}
			}
		}

		addToSharedPreferencesByKey(NOTIFICATIONS_REGION_DATA, ObjectUtil.convertToString(notificationsLocalData));
	}

	/**
	 * Add the item to the penalty box list
	 * 
	 * @param regionId
	 */
	public static void addToPenaltyBox(int regionId) {
		// A region already in the box has its exit date moved 7 days past its old exit date, not
		// past today. Example: exit on the 10th becomes the 17th. A new entry exits 7 days from
		// now.
		List<PenaltyBox> penaltyLocalData = new ArrayList<PenaltyBox>();
		String stringPenaltyData = readFromSharedPreferencesByKey(PENALTY_MONITORING_LIST);

		if (StringUtils.hasLength(stringPenaltyData)) {
			penaltyLocalData = ObjectUtil.convertToObject(new TypeReference<List<PenaltyBox>>() {
			}, stringPenaltyData);

			// If the stored text parses to an empty list, nothing is written and the region is not
			// added.
			if (penaltyLocalData != null && penaltyLocalData.size() > 0) {
				List<PenaltyBox> allObjects = new ArrayList<PenaltyBox>();
				boolean expiredSet = false;

				for (PenaltyBox penalty : penaltyLocalData) {
					int remoteRegionId = penalty.getRegionId();
					if (remoteRegionId == regionId) {
						expiredSet = true;
						Date oldExpiredDate = penalty.getExitDate();
						penalty.setExitDate(DateUtil.addDays(oldExpiredDate, 7));

						allObjects.add(penalty);
					} else {
						allObjects.add(penalty);
					}
				}

				// no penalty for this region yet, create a new one
				if (!expiredSet) {
					PenaltyBox pb = new PenaltyBox();
					pb.setRegionId(regionId);
					pb.setInsertDate(DateUtil.currentDate());
					Date expDate = DateUtil.addDays(DateUtil.currentDate(), 7);
					pb.setExitDate(expDate);
					allObjects.add(pb);
				}

				addToSharedPreferencesByKey(PENALTY_MONITORING_LIST, ObjectUtil.convertToString(allObjects));
			}
		} else {
			PenaltyBox pb = new PenaltyBox();
			pb.setRegionId(regionId);
			pb.setInsertDate(DateUtil.currentDate());
			Date expDate = DateUtil.addDays(DateUtil.currentDate(), 7);
			pb.setExitDate(expDate);
			List<PenaltyBox> allObjects = new ArrayList<PenaltyBox>();
			allObjects.add(pb);

			addToSharedPreferencesByKey(PENALTY_MONITORING_LIST, ObjectUtil.convertToString(allObjects));
		}
	}

	/**
	 * Set the penalty list using region Id and expiredDate
	 * 
	 * @param triggeredNotifications
	 * @param exitDate
	 */
	public static void addToPenaltyBoxByIds(List<NotificationObject> triggeredNotifications, Date exitDate) {
		// Existing entries get the exit date passed in, and missing regions get new entries with
		// that date. Afterwards, the triggered notifications are removed from the notification
		// list.
		List<PenaltyBox> penaltyLocalData = new ArrayList<PenaltyBox>();
		String stringPenaltyData = readFromSharedPreferencesByKey(PENALTY_MONITORING_LIST);

		if (StringUtils.hasLength(stringPenaltyData)) {
			penaltyLocalData = ObjectUtil.convertToObject(new TypeReference<List<PenaltyBox>>() {
			}, stringPenaltyData);

			if (listIsNotEmpty(penaltyLocalData)) {
				List<PenaltyBox> allObjects = new ArrayList<PenaltyBox>();

				for (NotificationObject notificationObject : triggeredNotifications) {
					int regionId = notificationObject.getRegion().getId();
					PenaltyBox penalty = getPenaltyByRegionId(regionId, penaltyLocalData);

					if (penalty != null) {
						// update existing PB
						penalty.setExitDate(exitDate);
						int index = penaltyLocalData.indexOf(penalty);
						penaltyLocalData.set(index, penalty);
					} else {
						// crete new PB
						PenaltyBox pb = new PenaltyBox();
						pb.setRegionId(notificationObject.getRegion().getId());
						pb.setInsertDate(DateUtil.currentDate());
						pb.setExitDate(exitDate);

						allObjects.add(pb);
					}
				}

				if (listIsNotEmpty(allObjects)) {
					penaltyLocalData.addAll(allObjects);
				}

				// write to preferences
				addToSharedPreferencesByKey(PENALTY_MONITORING_LIST, ObjectUtil.convertToString(penaltyLocalData));
			}

		} else {
			List<PenaltyBox> allObjects2 = new ArrayList<PenaltyBox>();
			for (NotificationObject notificationObject : triggeredNotifications) {
				PenaltyBox pb = new PenaltyBox();
				pb.setRegionId(notificationObject.getRegion().getId());
				pb.setInsertDate(DateUtil.currentDate());
				pb.setExitDate(exitDate);

				allObjects2.add(pb);
			}

			addToSharedPreferencesByKey(PENALTY_MONITORING_LIST, ObjectUtil.convertToString(allObjects2));
		}

		// This runs on every path, including when the stored penalty list parsed empty and nothing
		// was written.
		removePenaltiesFromRegionsData(triggeredNotifications);
	}

	/**
	 * Called after the addToPenaltyBoxByIds(List<NotificationObject>, Date) to remove all the NotificationObjects
	 * 
	 * @param triggeredNotifications
	 */
	private static void removePenaltiesFromRegionsData(List<NotificationObject> triggeredNotifications) {
		List<NotificationObject> notificationsLocalData = loadAllNotificationsFromSharedPreferences();

		// A stored notification is removed when its region id equals the region id of any
		// triggered notification.
		for (Iterator<NotificationObject> iterator = notificationsLocalData.iterator(); iterator.hasNext();) {
			NotificationObject notificationObject = iterator.next();
			Region region = notificationObject.getRegion();

			if (notificationObjectIsInPenaltyList(region, triggeredNotifications)) {
				iterator.remove();
			}
		}

		if (listIsNotEmpty(notificationsLocalData)) {
			addToSharedPreferencesByKey(NOTIFICATIONS_REGION_DATA, ObjectUtil.convertToString(notificationsLocalData));
		} else {
			removeFromSharedPreferencesByKey(NOTIFICATIONS_REGION_DATA);
		}
	}

	/**
	 * Get the PenaltyBox by the region Id assuming that the parameter list is not null or empty
	 * 
	 * @param regionId
	 * @param penaltyLocalData
	 * @return
	 */
	public static PenaltyBox getPenaltyByRegionId(int regionId, List<PenaltyBox> penaltyLocalData) {
		// The whole list is scanned, so with duplicate region ids the last match is returned.
		// Returns null when none match.
		PenaltyBox result = null;

		for (PenaltyBox pb : penaltyLocalData) {
			if (pb.getRegionId() == regionId) {
				result = pb;
			}
		}
		return result;
	}

	/**
	 * Retrieve the PenaltyBox by the region Id
	 * 
	 * @param regionId
	 * @return
	 */
	public static PenaltyBox getPenaltyByRegionId(int regionId) {
		PenaltyBox result = null;
		List<PenaltyBox> penaltyLocalData = new ArrayList<PenaltyBox>();
		String stringPenaltyData = readFromSharedPreferencesByKey(PENALTY_MONITORING_LIST);
		if (StringUtils.hasLength(stringPenaltyData)) {
			penaltyLocalData = ObjectUtil.convertToObject(new TypeReference<List<PenaltyBox>>() {
			}, stringPenaltyData);

			if (penaltyLocalData != null && penaltyLocalData.size() > 0) {

				for (PenaltyBox pb : penaltyLocalData) {
					if (pb.getRegionId() == regionId) {
						result = pb;
					}
				}

			}

		}

		return result;
	}

	/**
	 * Return true or false by checking on the Id of the passed Region
	 * 
	 * @param region
	 * @param allNotificationObjects
	 * @return
	 */
	private static boolean notificationObjectIsInPenaltyList(Region region, List<NotificationObject> allNotificationObjects) {
		boolean result = false;

		for (NotificationObject notificationObj : allNotificationObjects) {
			int regionId = notificationObj.getRegion().getId();
			if (regionId == region.getId()) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Remove the stored notifications older than a week
	 */
	public static void removeOldExistingNotification() {
		// Drops notifications whose timestamp is older than DateUtil.aWeekAgo(). Any exception,
		// for example a null timestamp, leaves the stored list unchanged.
		try {
			List<NotificationObject> existingNotificationsFromPreferences = loadAllNotificationsFromSharedPreferences();

			for (Iterator<NotificationObject> iterator = existingNotificationsFromPreferences.iterator(); iterator.hasNext();) {
				NotificationObject notificationObject = iterator.next();
				Region region = notificationObject.getRegion();
				Region r = retrieveRegionFromNotificationObjectById(region, existingNotificationsFromPreferences);
				if (r != null) {
					Date timestamp = notificationObject.getTimestamp();
					if (timestamp.before(DateUtil.aWeekAgo())) {
						iterator.remove();
					}
				}
			}

			if (listIsNotEmpty(existingNotificationsFromPreferences)) {
				// write to SharedPref
				addToSharedPreferencesByKey(NOTIFICATIONS_REGION_DATA, ObjectUtil.convertToString(existingNotificationsFromPreferences));
			} else {
				removeFromSharedPreferencesByKey(NOTIFICATIONS_REGION_DATA);
			}
		} catch (Exception e) {
			// the list objects is null or empty, so just continue
		}
	}

	/**
	 * Retrieve the Region equal to the given one from the notifications list
	 * 
	 * @param region
	 * @param existingNotificationsFromPreferences
	 * @return
	 */
	private static Region retrieveRegionFromNotificationObjectById(Region region, List<NotificationObject> existingNotificationsFromPreferences) {
		// Matches on Region.equals. If nothing matches, a new empty Region is returned rather than
		// null.
		Region result = new Region();

		for (NotificationObject o2 : existingNotificationsFromPreferences) {
			if (o2.getRegion().equals(region)) {
				result = o2.getRegion();
			}
		}

		return result;
	}

	/**
	 * Add or update the list of adversiting insertions to the list of cached advertising insertions
	 * 
	 * @param listAdvInsertion
	 */
	public static void addOrUpdateAdvertisementInsertionToSharedPreferences(List<Insertion> listAdvInsertion) {

		// Incoming insertions are merged by insertion id plus channel id. A locally stored
		// non-zero subscription id is copied onto the incoming copy, so a fresh server list does
		// not lose the user's subscription.
		List<Insertion> newObjects = new ArrayList<Insertion>();
		List<Insertion> modifiedObject = new ArrayList<Insertion>();

		
		String advinsertionsMainData = readFromSharedPreferencesByKey(INSERTIONS_MAIN_ADV_DATA);

		if (StringUtils.hasLength(advinsertionsMainData)) {
			List<Insertion> advInsertions = ObjectUtil.convertToObject(new TypeReference<List<Insertion>>() {
			}, advinsertionsMainData);
			if (advInsertions != null && advInsertions.size() > 0) {

				List<Insertion> allInsertionsByInsertionId = new ArrayList<Insertion>();

				for (Insertion insertionFromService : listAdvInsertion) {
					// The non-short-circuit & evaluates both scans. An incoming insertion is new
					// only if it is in neither the stored list nor the new items collected so far.
					if (!existObjectInList(advInsertions, insertionFromService)
							& !existObjectInList(newObjects, insertionFromService)) {
						newObjects.add(insertionFromService);
					} else if (existObjectInList(advInsertions, insertionFromService)) {
						// A duplicate within the incoming batch that is not stored is skipped,
						// keeping the first; a stored one is looked up by insertion id alone.
						Insertion existedObj = getExistingInsertionById(insertionFromService.getId(), advInsertions);
						if (existedObj.getChannel().getSubscriptionId() == 0) {
							modifiedObject.add(insertionFromService);
						} else {
							int subID = existedObj.getChannel()
									.getSubscriptionId();

							insertionFromService.getChannel()
									.setSubscriptionId(subID);
							modifiedObject.add(insertionFromService);
						}
					}
				}

				// Stored insertions that were not replaced are kept. The written order is new,
				// then unchanged, then modified.
				List<Insertion> existingObjsNotChanged = getExistingListObj(advInsertions, modifiedObject);

				List<Insertion> allObjects = new ArrayList<Insertion>();
				if (newObjects.size() > 0) {
					allObjects.addAll(newObjects);
				}

				if (existingObjsNotChanged.size() > 0) {
					allObjects.addAll(existingObjsNotChanged);
				}

				if (modifiedObject.size() > 0) {
					allObjects.addAll(modifiedObject);
				}

				// Nothing is written when the merge produced no items, so the old value stays.
				if (allObjects.size() > 0) {
					addToSharedPreferencesByKey(INSERTIONS_MAIN_ADV_DATA,
							ObjectUtil.convertToString(allObjects));
				}
			}
		} else {
			// With nothing stored, the incoming list is written with duplicates by insertion id
			// plus channel id removed, keeping the first of each.
			List<Insertion> insertions = new ArrayList<Insertion>();

			for (Insertion ins : listAdvInsertion) {
				if (!existObjectInList(insertions, ins)) {
					insertions.add(ins);
				}
			}
			addToSharedPreferencesByKey(INSERTIONS_MAIN_ADV_DATA,
					ObjectUtil.convertToString(insertions));
		}
	}
	
	
	/**
	 * Add or update the list of adversiting insertions to the list of cached channel main sezion
	 * 
	 * @param listAdvInsertion
	 */
	public static void addOrUpdateAdvertisementChannelsToSharedPreferences(List<Insertion> listAdvInsertion) {

		// Same merge as addOrUpdateAdvertisementInsertionToSharedPreferences, but applied to the
		// suggested advertising channels key.
		List<Insertion> newObjects = new ArrayList<Insertion>();
		List<Insertion> modifiedObject = new ArrayList<Insertion>();

		
		String advinsertionsMainData = readFromSharedPreferencesByKey(SUGGESTED_CHANNELS_MAIN_ADV);

		if (StringUtils.hasLength(advinsertionsMainData)) {
			List<Insertion> advInsertions = ObjectUtil.convertToObject(new TypeReference<List<Insertion>>() {
			}, advinsertionsMainData);
			if (advInsertions != null && advInsertions.size() > 0) {

				List<Insertion> allInsertionsByInsertionId = new ArrayList<Insertion>();

				for (Insertion insertionFromService : listAdvInsertion) {
					if (!existObjectInList(advInsertions, insertionFromService)
							& !existObjectInList(newObjects, insertionFromService)) {
						newObjects.add(insertionFromService);
					} else if (existObjectInList(advInsertions, insertionFromService)) {
						Insertion existedObj = getExistingInsertionById(insertionFromService.getId(), advInsertions);
						if (existedObj.getChannel().getSubscriptionId() == 0) {
							modifiedObject.add(insertionFromService);
						} else {
							int subID = existedObj.getChannel()
									.getSubscriptionId();

							insertionFromService.getChannel()
									.setSubscriptionId(subID);
							modifiedObject.add(insertionFromService);
						}
					}
				}

				List<Insertion> existingObjsNotChanged = getExistingListObj(advInsertions, modifiedObject);

				List<Insertion> allObjects = new ArrayList<Insertion>();
				if (newObjects.size() > 0) {
					allObjects.addAll(newObjects);
				}

				if (existingObjsNotChanged.size() > 0) {
					allObjects.addAll(existingObjsNotChanged);
				}

				if (modifiedObject.size() > 0) {
					allObjects.addAll(modifiedObject);
				}

				if (allObjects.size() > 0) {
					addToSharedPreferencesByKey(SUGGESTED_CHANNELS_MAIN_ADV,
							ObjectUtil.convertToString(allObjects));
				}
			}
		} else {
			List<Insertion> insertions = new ArrayList<Insertion>();

			for (Insertion ins : listAdvInsertion) {
				if (!existObjectInList(insertions, ins)) {
					insertions.add(ins);
				}
			}
			addToSharedPreferencesByKey(SUGGESTED_CHANNELS_MAIN_ADV,
					ObjectUtil.convertToString(insertions));
		}
	}
	
	
	
	/**
	 * Add or update the list of received insertions
	 * 
	 * @param insertions
	 */
	public static void addOrUpdateInsertionToSharedPreferences(List<Insertion> insertions) {
		// Same merge rules for the main insertions: a stored non-zero subscription id survives a
		// refresh from the service.
		List<Insertion> newObjects = new ArrayList<Insertion>();
		List<Insertion> modifiedObject = new ArrayList<Insertion>();

		String sharedPrefInsertions = readFromSharedPreferencesByKey(INSERTIONS_MAIN_DATA);

		if (StringUtils.hasLength(sharedPrefInsertions)) {
			List<Insertion> currentInSharedPref = ObjectUtil.convertToObject(new TypeReference<List<Insertion>>() {
			}, sharedPrefInsertions);
			if (currentInSharedPref != null && currentInSharedPref.size() > 0) {

				for (Insertion insertionFromService : insertions) {
					if (!existObjectInList(currentInSharedPref, insertionFromService)
							& !existObjectInList(newObjects, insertionFromService)) {
						newObjects.add(insertionFromService);
					} else if (existObjectInList(currentInSharedPref, insertionFromService)) {
						Insertion existedObj = getExistingInsertionById(insertionFromService.getId(), currentInSharedPref);
						if (existedObj.getChannel().getSubscriptionId() == 0) {
							modifiedObject.add(insertionFromService);
						} else {
							int subID = existedObj.getChannel().getSubscriptionId();

							insertionFromService.getChannel().setSubscriptionId(subID);
							modifiedObject.add(insertionFromService);
						}
					}
				}

				List<Insertion> existingObjsNotChanged = getExistingListObj(currentInSharedPref, modifiedObject);

				List<Insertion> allObjects = new ArrayList<Insertion>();
				if (newObjects.size() > 0) {
					allObjects.addAll(newObjects);
				}

				if (existingObjsNotChanged.size() > 0) {
					allObjects.addAll(existingObjsNotChanged);
				}

				if (modifiedObject.size() > 0) {
					allObjects.addAll(modifiedObject);
				}

				if (allObjects.size() > 0) {
					addToSharedPreferencesByKey(INSERTIONS_MAIN_DATA,
							ObjectUtil.convertToString(allObjects));
				}
			}
		} else {
			List<Insertion> ins = new ArrayList<Insertion>();

			for (Insertion i : insertions) {
				if (!existObjectInList(ins, i)) {
					ins.add(i);
				}
			}
			addToSharedPreferencesByKey(INSERTIONS_MAIN_DATA,
					ObjectUtil.convertToString(ins));
		}
	}

	public static void addSuggestedChannelsToSharedPreferences(List<Channel> channels) {
		// The stored suggestions are replaced entirely, not merged.
		removeFromSharedPreferencesByKey(SUGGESTED_CHANNELS_MAIN);
		addToSharedPreferencesByKey(SUGGESTED_CHANNELS_MAIN, ObjectUtil.convertToString(channels));
	}

	/**
	 * Return the published insertions and remove the not published ones from the shared preferences
	 * 
	 * @param insertions
	 * 
	 * @return
	 */
	public static List<Insertion> discardNotPublishedInsertions(List<Insertion> insertions) {
		// Only a status equal to "PUBLISHED", ignoring case, is kept. A null status throws
		// NullPointerException. Each discarded insertion also triggers a read and rewrite of the
		// main cache.
		List<Insertion> res = new ArrayList<Insertion>();
		for (Insertion ins : insertions) {
			if (ins.getInsertionStatus().toUpperCase().equals("PUBLISHED")) {
				res.add(ins);
			} else {
				removeInsertionFromShared(ins);
			}
		}

		return res;
	}

	/**
	 * Remove the Insertion from the shared preferences
	 * 
	 * @param insertion
	 */
	private static void removeInsertionFromShared(Insertion insertion) {
		// Removal is by insertion id alone, whatever the channel.
		List<Insertion> listFromPrefs = new ArrayList<Insertion>();
		List<Insertion> allInsertion = new ArrayList<>();
		String insertionsMainData = readFromSharedPreferencesByKey(INSERTIONS_MAIN_DATA);
		if (StringUtils.hasLength(insertionsMainData)) {
			listFromPrefs = ObjectUtil.convertToObject(new TypeReference<List<Insertion>>() {
			}, insertionsMainData);
			if (listFromPrefs != null && listFromPrefs.size() > 0) {
				for (Insertion ins : listFromPrefs) {
					if (ins.getId() != insertion.getId()) {
						allInsertion.add(ins);
					}
				}
				addToSharedPreferencesByKey(INSERTIONS_MAIN_DATA, ObjectUtil.convertToString(allInsertion));
			}
		}
	}
	
	/**
	 * Return the published advertising insertions and remove the not published ones from the shared preferences
	 * 
	 * @param insertions
	 * 
	 * @return
	 */
	public static List<Insertion> discardNotPublishedAdvInsertions(List<Insertion> insertions) {
		// Same as discardNotPublishedInsertions, but removal targets the advertising cache.
		List<Insertion> res = new ArrayList<Insertion>();
		for (Insertion ins : insertions) {
			if (ins.getInsertionStatus().toUpperCase().equals("PUBLISHED")) {
				res.add(ins);
			} else {
				removeAdvInsertionFromShared(ins);
			}
		}

		return res;
	}
	
	
	/**
	 * Remove the advertising Insertion from the shared preferences
	 * 
	 * @param insertion
	 */
	private static void removeAdvInsertionFromShared(Insertion insertion) {
		List<Insertion> listFromPrefs = new ArrayList<Insertion>();
		List<Insertion> allInsertion = new ArrayList<>();
		String insertionsMainData = readFromSharedPreferencesByKey(INSERTIONS_MAIN_ADV_DATA);
		if (StringUtils.hasLength(insertionsMainData)) {
			listFromPrefs = ObjectUtil.convertToObject(new TypeReference<List<Insertion>>() {
			}, insertionsMainData);
			if (listFromPrefs != null && listFromPrefs.size() > 0) {
				for (Insertion ins : listFromPrefs) {
					if (ins.getId() != insertion.getId()) {
						allInsertion.add(ins);
					}
				}
				addToSharedPreferencesByKey(INSERTIONS_MAIN_ADV_DATA, ObjectUtil.convertToString(allInsertion));
			}
		}
	}

	/**
	 * Get the existing insertion by the passed Id
	 * 
	 * @param insertId
	 * @param insertions
	 * @return
	 */
	private static Insertion getExistingInsertionById(int insertId, List<Insertion> insertions) {
		// Returns the first match by id, or null.
		for (Insertion ins : insertions) {
			if (ins.getId() == insertId) {
				return ins;
			}
		}
		return null;
	}

	/**
	 * Load all the insertions and channels from shared preferences
	 */
	public static MainInsertionList loadAllInsertionsFromSharedPreferences() {
		// Lists that are missing or empty leave the matching field of the MainInsertionList unset.
		MainInsertionList mainInsertionsList = new MainInsertionList();

		List<Insertion> listFromPrefs = new ArrayList<Insertion>();
		List<Insertion> listAdvInsertions = new ArrayList<Insertion>();
		List<Channel> suggestedChannelsList = new ArrayList<Channel>();
		List<Insertion> advertisingChannelsList = new ArrayList<Insertion>();

		String insertionsMainData = readFromSharedPreferencesByKey(INSERTIONS_MAIN_DATA);
		String insertionsMainDataAdv = readFromSharedPreferencesByKey(INSERTIONS_MAIN_ADV_DATA);

		String suggestedChannelsMain = readFromSharedPreferencesByKey(SUGGESTED_CHANNELS_MAIN);

		String suggestedChannelsMainadv = readFromSharedPreferencesByKey(SUGGESTED_CHANNELS_MAIN_ADV);

		if (StringUtils.hasLength(insertionsMainData)) {
			listFromPrefs = ObjectUtil.convertToObject(new TypeReference<List<Insertion>>() {
			}, insertionsMainData);
			if (listFromPrefs != null && listFromPrefs.size() > 0) {
				mainInsertionsList.setInsertions(listFromPrefs);
			}
		}
		
		if (StringUtils.hasLength(insertionsMainDataAdv)) {
			listAdvInsertions = ObjectUtil.convertToObject(new TypeReference<List<Insertion>>() {
			}, insertionsMainDataAdv);
			if (listAdvInsertions != null && listAdvInsertions.size() > 0) {
				mainInsertionsList.setAdvertisingInsertions(listAdvInsertions);
			}
		}

		if (StringUtils.hasLength(suggestedChannelsMainadv)) {
			advertisingChannelsList = ObjectUtil.convertToObject(new TypeReference<List<Insertion>>() {
			}, suggestedChannelsMainadv);
			if (advertisingChannelsList != null && advertisingChannelsList.size() > 0) {
				mainInsertionsList.setAdvertisingChannel(advertisingChannelsList);
			}
		}

		if (StringUtils.hasLength(suggestedChannelsMain)) {
			suggestedChannelsList = ObjectUtil.convertToObject(new TypeReference<List<Channel>>() {
			}, suggestedChannelsMain);
			if (suggestedChannelsList != null && suggestedChannelsList.size() > 0) {
				mainInsertionsList.setSuggestedChannel(suggestedChannelsList);
			}
		}

		return mainInsertionsList;
	}

	/**
	 * Retrieve the existing difference between received and in sharedPreferences
	 * 
	 * @param currentInSharedPref
	 * @param modifiedObjects
	 * @return
	 */
	private static List<Insertion> getExistingListObj(List<Insertion> currentInSharedPref, List<Insertion> modifiedObjects) {
		// Returns the stored insertions that have no replacement among the modified ones. Identity
		// is insertion id plus channel id.
		List<Insertion> result = new ArrayList<Insertion>();

		for (Insertion insertion : currentInSharedPref) {
			if (!existObjectInList(modifiedObjects, insertion)) {
				result.add(insertion);
			}
		}

		return result;
	}

	/**
	 * Return true or false by loking for duplication of base information like Channel Id and Insertion Id
	 * 
	 * @param currentInSharedPref
	 * @param insertOK
	 * @return
	 */
	private static boolean existObjectInList(List<Insertion> currentInSharedPref, Insertion insertOK) {
		// The whole list is scanned even after a match. A null channel on either side throws
		// NullPointerException.
		boolean found = false;
		for (Insertion stored : currentInSharedPref) {
			if (insertOK.getId() == stored.getId() && insertOK.getChannel().getId() == stored.getChannel().getId()) {
				found = true;
			}
		}
		return found;
	}

	/**
	 * Check if the user logged is a Social User, like Facebook or Twitter
	 * 
	 * @return
	 */
	public static boolean isSocialUser() {
		UserProfile userProfile = GetCurrentUserProfile();

		if (userProfile == null) {
			return false;
		}

		// Social means the type matches FB or TW, ignoring case.
		return userProfile.getType().toUpperCase().equals(USER_FB) || userProfile.getType().toUpperCase().equals(USER_TW);
	}

	/**
	 * Return if the List object is not empty
	 * 
	 * @param list
	 *            the generic list of objects
	 * @return true or false
	 */
	public static <T> boolean listIsNotEmpty(List<T> list) {
		// A null list counts as empty.
		if (list == null) {
			return false;
		}

		if (list.size() == 0) {
			return false;
		}

		return list.size() > 0;

	}

	/**
	 * Check if the given type is a media insertion
	 * 
	 * @param string
	 */
	public static boolean isMediaInsertion(String string) {
		// The match on "media" ignores case; null returns false.
		if (string == null) {
			return false;
		}

		return string.toLowerCase().equals("media");
	}

	public static boolean isWalkthroughShowed() {
		// With nothing stored, the read returns true, and this method returns false. Keep this
		// inversion paired with setWalkthroughShowed.
		return !readFromRegionSharedPreferencesByKey(WALKTHROUGH_SHOWED_KEY);
	}

	/**
	 * The flag is stored inverted: true means the walkthrough has not been shown yet. This is
	 * because readFromRegionSharedPreferencesByKey falls back to true, so a fresh install must
	 * read as "not shown".
	 */
	public static void setWalkthroughShowed(boolean walkthroughShowed) {
		addToSharedRegionPreferencesByKey(WALKTHROUGH_SHOWED_KEY, !walkthroughShowed);
	}

	/**
	 * Check basing on the user profile, that the user is in guest mode
	 * 
	 * @return
	 */
	public static boolean isGuestUser() {
		// A guest has an access token but no stored profile.
		return isUserLogged() && GetCurrentUserProfile() == null;
	}

	public static void removeExpiredMediaNotification() {
	}

}
