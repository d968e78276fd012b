/*
 * Shows account options for a signed-in user: edit profile, change password (hidden for social
 * logins) and logout. When the activity is created it reads the stored profile and, if required
 * fields are empty, shows a dialog that leads to ProfileActivity; social accounts are not checked
 * for first and last name. Logout clears stored preferences, starts the walkthrough and finishes
 * the host activity, then signs out of the social SDKs flagged in preferences, unsubscribes from
 * OneSignal and Firebase topics and empties the local channel and notification stores.
 */
package com.dalteria.home.SlidingMenu.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dalteria.CompositionRoot;
import com.dalteria.MainActivity;
import com.dalteria.R;
import com.dalteria.core.activity.ChangePasswordActivity;
import com.dalteria.core.activity.ProfileActivity;
import com.dalteria.core.activity.walkthrough.WalkthroughActivity;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.dto.userprofile.UserProfile;
import com.dalteria.core.stored.my_channels.MyChannelsStore;
import com.dalteria.core.utils.AnalyticsUtils;
import com.dalteria.core.utils.OneSignalPushUtil;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.StringUtils;
import com.dalteria.core.utils.firebase.FirebaseAuthRequest;
import com.twitter.sdk.android.core.TwitterCore;

import java.util.List;

public class AccountFragment extends TrackedFragment{


	RelativeLayout profile, password,  logout;
	TextView profileText, logoutText, passwordText;
	UserProfile userProfile;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Tracked once per fragment creation, not on each view recreation.
		AnalyticsUtils.trackAnalyticsScreen(getActivity(), "Account View");
	}

	/**
	 * The cast assumes the host is MainActivity, which sets the action bar title for this screen.
	 */
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {


		((MainActivity) getActivity()).setActionBarTitle(
				getResources().getString(R.string.account_title), false, false, null, false);
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.account_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		boolean isSocialUser = SharedPreferenceUtil.isSocialUser();
		// Dereferenced below without a null check; BirdMenuFragment opens this screen only when a
		// profile is stored.
		userProfile = SharedPreferenceUtil.GetCurrentUserProfile();

		if (SharedPreferenceUtil.isSocialUser()) {
			
			// Social accounts are checked for four fields, since the name comes from the social
			// login.
			if (!StringUtils.hasLength(userProfile.getCity()) 
					|| !StringUtils.hasLength(userProfile.getGender()) 
					|| !StringUtils.hasLength(userProfile.getBirthyear()) 
					|| !StringUtils.hasLength(userProfile.getProfilePictureUrl())) {

				showAlert(getResources().getString(R.string.account_complete_profile_title), getResources().getString(R.string.account_complete_profile_message));

			}

		} else {

			// Email/password accounts must also have first and last name, six fields in all.
			if (!StringUtils.hasLength(userProfile.getFirstname()) 
					|| !StringUtils.hasLength(userProfile.getLastname()) 
					|| !StringUtils.hasLength(userProfile.getCity()) 
					|| !StringUtils.hasLength(userProfile.getGender()) 
					|| !StringUtils.hasLength(userProfile.getBirthyear()) 
					|| !StringUtils.hasLength(userProfile.getProfilePictureUrl())) {
				
				showAlert(getResources().getString(R.string.account_complete_profile_title), getResources().getString(R.string.account_complete_profile_message));

			}

		}

		// Looked up through the activity, which works because the fragment's view is attached by
		// the time onActivityCreated runs.
		ImageView divisor = getActivity().findViewById(R.id.divisor);
		profile = getActivity().findViewById(R.id.layoutProfile);
		password = getActivity().findViewById(R.id.layoutPassword);

		// Social logins have no app password, so the password row and its divider are hidden.
		if (isSocialUser) {
			divisor.setVisibility(View.GONE);
			password.setVisibility(View.GONE);

		} 

		logout = getActivity().findViewById(R.id.layout_logout);
		profileText = getActivity().findViewById(R.id.profile);
		logoutText = getActivity().findViewById(R.id.logout);
		passwordText = getActivity().findViewById(R.id.password);


		profile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getActivity(), 
						ProfileActivity.class);
				startActivity(intent);

				getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);

			}
		});

		password.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getActivity(), 
						ChangePasswordActivity.class);
				startActivity(intent);

				getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);

			}
		});

		logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				logout();
				
			}

		});
		


	}
	
	private void logout () {
		
		// Preferences are cleared before the remaining sign-out steps, which keep using the
		// userProfile field captured in onActivityCreated.
		SharedPreferenceUtil.cleanSharedPreferences();

		Intent intent = new Intent(
				getActivity(), 
				WalkthroughActivity.class);
		startActivity(intent);    
		getActivity().finish();
		
		if(SharedPreferenceUtil.isSocialUser()){
			if(SharedPreferenceUtil.isFacebookUser()){
				// Each SDK sign-out is wrapped so that a failure is printed and the rest of logout
				// still runs.
				try{
					LoginManager.getInstance().logOut();
				}catch (Exception e) {
					e.printStackTrace();
				}

			}
			if(SharedPreferenceUtil.isTwitterUser()){
				try{
					TwitterCore.getInstance().getSessionManager().clearActiveSession();
				}catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		try{
			OneSignalPushUtil.UnsubscribeAllChannels();
		}catch (Exception e) {
			e.printStackTrace();
		}

		MyChannelsStore myChannelsStore = CompositionRoot.getMyChannelsStore(getContext());
		List <Channel> channelsToUnsubscribe = myChannelsStore.getMyChannels();
		
		if (channelsToUnsubscribe != null) {
			
			for (Channel channel : channelsToUnsubscribe) {
				
				// One topic per stored channel, e.g. channel id 42 gives
				// "/topics/chat_channel_42".
				FirebaseMessaging.getInstance().unsubscribeFromTopic(String.format("/topics/chat_channel_%d", channel.getId()));
				
			}
			
		}
		
		// The per-user topic, e.g. user id 7 gives "/topics/user_7".
		FirebaseMessaging.getInstance().unsubscribeFromTopic(String.format("/topics/user_%d", userProfile.getUserId()));
		
		// Cleared only after the channel list was read above to build the topic names.
		myChannelsStore.clean();
		
		CompositionRoot.getUnreadNotificationsStore(getContext()).clean();
		
		FirebaseAuthRequest.logoutFirebaseUser();
		
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * The single positive button dismisses the dialog and opens ProfileActivity; there is no
	 * negative button.
	 */
	public void showAlert(String title, String message){


		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage(message).setTitle(title);
		dialog.setPositiveButton(R.string.positive_alert_dialog,
				new DialogInterface.OnClickListener() {


					public void onClick(DialogInterface dialog, int whichButton) {


						dialog.dismiss();

						//redirect to the profile screen
						Intent intent = new Intent(
								getActivity(), 
								ProfileActivity.class);
						startActivity(intent);            

					}
				});

		dialog.create().show();
	}


}
