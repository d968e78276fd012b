/*
 * Builds the side drawer rows from stored preferences and turns a tapped row into a content
 * fragment swap on the hosting MainActivity. setAdapterMenu rebuilds the whole row list when the
 * activity is created and again on every resume, reading the stored selected position, the current
 * user profile and the unread notification list. onListItemClick maps the tapped row index to a
 * destination, so the order in which setAdapterMenu adds rows must match the switch cases. Login
 * dialogs call onResume when dismissed, so the menu is rebuilt to show the new login state.
 */
package com.dalteria.home.SlidingMenu;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.google.firebase.auth.FirebaseUser;
import com.dalteria.CompositionRoot;
import com.dalteria.MainActivity;
import com.dalteria.R;
import com.dalteria.core.configuration.BundleConstant;
import com.dalteria.core.configuration.Constant;
import com.dalteria.core.dialog.LoginDialog;
import com.dalteria.core.dto.userprofile.UserProfile;
import com.dalteria.core.fragment.WebViewFragment;
import com.dalteria.core.model.firebaseNotification.NotificationData;
import com.dalteria.core.utils.NetworkUtil;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.firebase.FirebaseAuthRequest;
import com.dalteria.core.utils.firebase.callbacks.FirebaseAuthRequestCallback;
import com.dalteria.home.HomePageFragment;
import com.dalteria.home.SlidingMenu.fragment.AccountFragment;
import com.dalteria.home.SlidingMenu.fragment.DiscoverChannelsFragment;
import com.dalteria.home.SlidingMenu.fragment.InfoFragment;
import com.dalteria.home.SlidingMenu.fragment.MyChannelsFragment;
import com.dalteria.home.SlidingMenu.fragment.chat.ChatTabsFragment;
import com.dalteria.home.SlidingMenu.utils.CustomLoggedDrawerAdapter;
import com.dalteria.home.SlidingMenu.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;

public class BirdMenuFragment extends ListFragment{

	ListView menu;
	List<DrawerItem> dataList;
	/**
	 * Recreated by each setAdapterMenu call; it receives currentSelectedPosition so it can
	 * highlight the stored row.
	 */
	CustomLoggedDrawerAdapter adapter;
	int currentSelectedPosition;
	TextView tv;
	/**
	 * Refreshed from preferences in every setAdapterMenu call; case 6 of onListItemClick relies on
	 * it being current.
	 */
	UserProfile userProfile;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.bird_menu_fragment, null);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Read before setAdapterMenu because the adapter is constructed with this value.
		this.currentSelectedPosition = SharedPreferenceUtil.getCurrentSelectedPosition();
		setAdapterMenu();

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Rebuilding on resume picks up login, profile and unread-notification changes made while
		// the menu was off screen.
		this.currentSelectedPosition = SharedPreferenceUtil.getCurrentSelectedPosition();
		setAdapterMenu();
		
	}
	

	@Override
	public void onListItemClick(ListView listView, View item,
			int position, long id) {
		// Only rows currently on screen are reset, then the tapped row is marked active and
		// coloured.
		setDefaultItemStyle(listView);
		tv = item.findViewById(R.id.drawerTitle);
		item.setActivated(true);
		item.setBackgroundColor(this.getResources().getColor(R.color.side_menu_selected_item_list));


		// Row 0 is the DrawerItem(true) entry added first in setAdapterMenu; it has no switch
		// case, so its index is never stored.
		if (position !=0) {
			SharedPreferenceUtil.setPosition(position);
		}
		
		// Hides the soft keyboard of whatever view has focus before the content changes.
		View view = getActivity().getCurrentFocus();
		if (view != null) {  
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		
		// Stays null for row 0, offline taps, the login-dialog paths and the chat row, and then no
		// switch happens at the end.
		Fragment newFragment = null;
		
		switch (position) {

		case 1:

			newFragment = new HomePageFragment();

			break;

		case 2:
			
			newFragment = new DiscoverChannelsFragment();
			
			break;
			
		case 3:
			
			newFragment = new MyChannelsFragment();
			
			break;

		case 4:
					
			if (!NetworkUtil.isOnline()) {

				Toast.makeText(
						getContext(), 
						R.string.no_internet_connection, Toast.LENGTH_SHORT).show();

			} else {

				// The token is sent as "at=<token>" in Base64, escaped, in the _mba query value.
				String accessToken = SharedPreferenceUtil.GetUserAccessToken();
				String params = String.format("at=%s", accessToken);
				// NO_WRAP keeps the Base64 on one line, and Uri.encode escapes the '+', '/' and
				// '=' characters Base64 can produce so they survive as a query value.
				String encodeParams = Uri.encode(Base64.encodeToString(params.getBytes(), Base64.NO_WRAP));
				// Plain concatenation, so the base_url_shop resource must end with a slash for
				// "my-account/bookings" to form a valid path.
				String url = String.format("%smy-account/bookings?_mba=%s", this.getString(R.string.base_url_shop), encodeParams);
				
				Bundle args = new Bundle();
				args.putString(BundleConstant.WEB_VIEW_TITLE, getString(R.string.my_bookings_title));
				args.putString(BundleConstant.WEB_VIEW_URL, url);
				
				newFragment = new WebViewFragment();
				newFragment.setArguments(args);

			}
			
			break;
			
		case 5:
			
			// Guests get a login dialog instead of chat; on dismissal onResume rebuilds the menu
			// and the row 6 entry.
			if (SharedPreferenceUtil.isGuestUser()) {
				
				LoginDialog dialog = new LoginDialog();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface arg0) {
						
						onResume();
						
					}

				});
				dialog.show(getFragmentManager(), Constant.LOGIN_DIALOG_TAG);
				
			} else {
				
				if (!NetworkUtil.isOnline()) {

					Toast.makeText(
							getContext(), 
							R.string.no_internet_connection, Toast.LENGTH_SHORT).show();

				} else {
					
					FirebaseAuthRequest firebaseAuthRequest = new FirebaseAuthRequest();
					
					// The login is asynchronous, so the chat screen is switched in from the
					// callback and newFragment stays null here.
					firebaseAuthRequest.loginFirebaseUser(getContext(), new FirebaseAuthRequestCallback() {
						@Override
						public void onLoginSuccess(FirebaseUser user) {

							switchFragment(new ChatTabsFragment());


						}

						@Override
						public void onRequestFailure(Exception exception) {
							// The callback can arrive after the fragment is detached, when
							// getString and getContext would fail, so it stops early.
							if (getActivity() == null)
								return;

							String errorMessage;

							if (exception.getMessage() != null && !exception.getMessage().isEmpty()) {
								errorMessage = exception.getMessage();
							} else {
								errorMessage = getString(R.string.login_generic_error_message);
							}
							
							Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
						}
					});

				}

			}
			
			break;
			
		case 6:
			
			// Also requires a stored profile, because row 6 only shows the user's name when
			// userProfile is non-null; AccountFragment dereferences the profile without a null
			// check.
			if (SharedPreferenceUtil.isGuestUser() || userProfile == null) {

				LoginDialog dialog = new LoginDialog();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface arg0) {
						
						onResume();
						
					}

				});
				dialog.show(getFragmentManager(), Constant.LOGIN_DIALOG_TAG);

			} else {
				
				newFragment = new AccountFragment();

			}
			
			break;
			
		case 7:
			
			newFragment = new InfoFragment();
			
			break;
			
		default:
			
			break;
		}
		
		if (newFragment != null) {
			
			switchFragment(newFragment);
			
		}

	}
	


	private void setDefaultItemStyle(ListView listView) {
		for (int i = 0; i < listView.getChildCount(); i++) {

			listView.getChildAt(i).setActivated(false);
			listView.getChildAt(i).setBackgroundColor(this.getResources().getColor(R.color.transparent));

		}
	}

	/**
	 * Does nothing when the fragment is detached or the host is not a MainActivity.
	 */
	private void switchFragment(Fragment fragment) {
		if (getActivity() == null)
			return;

		if (getActivity() instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) getActivity();
			
			mainActivity.switchContent(fragment);
			
		}

	}

	/**
	 * Resulting row indices: 0 header, 1 home, 2 discover channels, 3 my channels, 4 bookings, 5
	 * chat, 6 profile or register/login, 7 info.
	 */
	private void setAdapterMenu() {
		
		List <NotificationData> unreadNotifications = CompositionRoot.getUnreadNotificationsStore(getContext()).getUnreadNotifications();
		
		userProfile = SharedPreferenceUtil.GetCurrentUserProfile();
		
		// getView is non-null only after onCreateView, which holds for both callers,
		// onActivityCreated and onResume.
		menu = getView().findViewById(android.R.id.list);

		dataList = new ArrayList<DrawerItem>();

		dataList.add(new DrawerItem(true));
		// adding nav drawer items to array		

		//Home
		dataList.add(new DrawerItem(getResources().getString(R.string.home_title), false));
		//Discover Channels
		dataList.add(new DrawerItem(getResources().getString(R.string.discover_channels_menu), false));
		//My Channels
		dataList.add(new DrawerItem(getResources().getString(R.string.my_channels_title), false));
		// Bookings
		dataList.add(new DrawerItem(getResources().getString(R.string.my_bookings_title), false));
		
		//Chat
		if(unreadNotifications != null && unreadNotifications.size() > 0){

			// A non-empty unread list selects the constructor that takes a badge drawable instead
			// of the boolean flag.
			dataList.add(new DrawerItem(getResources().getString(R.string.chat), R.drawable.badge_circle_notification_to_read));
			
		} else {
			
			dataList.add(new DrawerItem(getResources().getString(R.string.chat), false));
			
		}

		// Register or Login
		if (userProfile != null) {
			// Shows the first and last name joined by one space, with the profile picture URL.
			dataList.add(new DrawerItem(String.format("%s %s", userProfile.getFirstname(), userProfile.getLastname()), 
	                userProfile.getProfilePictureUrl()));
		} else {
			dataList.add(new DrawerItem(getResources().getString(R.string.register_or_login), false));
		}
		//Info
		dataList.add(new DrawerItem(getResources().getString(R.string.info_menu), false));
	
		adapter = new CustomLoggedDrawerAdapter(getActivity(), R.layout.custom_drawer_item,
				dataList, currentSelectedPosition);
		menu.setAdapter(adapter);



	}

}
