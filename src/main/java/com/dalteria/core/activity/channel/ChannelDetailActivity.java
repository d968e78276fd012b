/*
 * Shows one channel's profile screen: the channel id from the intent extras drives a detail
 * request through the channel manager, and the result fills the header, contacts, opening hours,
 * map pin and the info, news and related tabs. The `channel` field stays null until that request
 * succeeds, so most click handlers check it first. Chat, booking and store buttons read flags and
 * URLs from the channel's properties. Booking may first require completing the user profile in one
 * of two bottom sheets, after which the pending target in `goTo` is opened. Booking and store
 * pages open in a WebViewFragment, with the user's access token appended only to URLs on the shop
 * host, and the back handlers restore the profile layout afterwards.
 */
package com.dalteria.core.activity.channel;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.auth.FirebaseUser;
import com.dalteria.CompositionRoot;
import com.dalteria.R;
import com.dalteria.core.activity.MapsActivity;
import com.dalteria.core.activity.chat.ChatChannelActivity;
import com.dalteria.core.activity.chat.MessageActivity;
import com.dalteria.core.activity.insertion.InsertionActivity;
import com.dalteria.core.dialog.LoginDialog;
import com.dalteria.core.domain.AppManager;
import com.dalteria.core.domain.ChannelManager;
import com.dalteria.core.domain.UserManager;
import com.dalteria.core.dto.channel.ChannelLinked;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.dto.insertions.Contact;
import com.dalteria.core.dto.insertions.Insertion;
import com.dalteria.core.dto.insertions.OpeningRule;
import com.dalteria.core.dto.insertions.Property;
import com.dalteria.core.dto.registration.EntityIdentifier;
import com.dalteria.core.dto.userprofile.UpdateUserProfile;
import com.dalteria.core.dto.userprofile.UserProfile;
import com.dalteria.core.fragment.WebViewFragment;
import com.dalteria.core.utils.AnalyticsUtils;
import com.dalteria.core.utils.ApiErrorUtils;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.FragmentHelper;
import com.dalteria.core.utils.HelperListViewInScrollView;
import com.dalteria.core.utils.HorizontalListView;
import com.dalteria.core.utils.ListAdapter.ContactAdapter;
import com.dalteria.core.utils.ListAdapter.InsertionNewsAdapter;
import com.dalteria.core.utils.ListAdapter.OpeningRulesAdapter;
import com.dalteria.core.utils.ListAdapter.RelatedChannelsAdapter;
import com.dalteria.core.utils.NetworkUtil;
import com.dalteria.core.utils.NotificationCenter.NotificationType;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.OneSignalPushUtil;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.StringUtils;
import com.dalteria.core.utils.circle_image_transformation.CropCircleTransformation;
import com.dalteria.core.utils.encryption.CryptoHandler;
import com.dalteria.core.utils.firebase.FirebaseAuthRequest;
import com.dalteria.core.utils.firebase.callbacks.FirebaseAuthRequestCallback;
import com.dalteria.core.utils.googleMaps.CustomMapView;
import com.dalteria.core.utils.listItem.ImageItem;
import com.dalteria.core.utils.listItem.ImageShareAdapter;
import com.dalteria.core.utils.listItem.OpenRuleItem;
import com.dalteria.core.utils.singleton_bundle.SingletonInsertionDetailClass;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Activity for a single channel that also receives the map through OnMapReadyCallback; the pin is
 * placed only once both the map and the channel detail are present, whichever arrives second.
 */
public class ChannelDetailActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Holds the share icons; a new adapter replaces it on every call to show_custom_chooser.
     */
    private ImageShareAdapter adapter = null;

    private LinearLayout infoLayout;
    private RelativeLayout newsLayout;
    private RelativeLayout relatedLayout;
    /**
     * Static, so it refers to the scroll view of the most recently created instance; goToStore
     * sets its height to wrap_content and the back handlers set it to match_parent again.
     */
    public static StickyScrollView mainScrollView;
    private GoogleMap map;

    private ImageView back, share, settings, cartIcon, bookingBtn, chatBtn, storeBtn;

    private TextView customActionBarTitle, badgeText, relatedChannelTxt;

    /**
     * Parsed from the "com.dalteria.channel.id" extra and stays 0 when that extra is missing or
     * empty; the insertions, related channels, subscription and share link all use this value
     * rather than channel.getId().
     */
    private int channelId;

    /**
     * Null until onChannelDetailSuccess assigns the API result; a null value here means the detail
     * request has not finished.
     */
    Channel channel;
    private TextView channelName, channelMainCategory, channelFullAddress, followersNumbers, channelDescription;
    private ImageView channelProfileImg, channelProfileCover, btnFollow;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private CustomMapView mMapView;

    private ListView contactList, relatedChannelList, insertionsList, openingRuleList;
    private Button infoBtn, newsBtn, relatedBtn;

    private ContactAdapter contactAdapter;
    private InsertionNewsAdapter insertionAdapter;
    private RelatedChannelsAdapter relatedChannelAdapter;

    /**
     * sheetBehavior drives the sheet asking for missing name and email fields, and
     * confirmEmailSheetBehavior drives the sheet asking for the personal code; both share the
     * dimmed background view.
     */
    private BottomSheetBehavior sheetBehavior, confirmEmailSheetBehavior;
    /**
     * Holds the profile fields that were empty in the cached profile; a non-empty list means
     * booking must open the profile sheet first, and updateUserProfile clears it once the server
     * accepts the update.
     */
    private List<EditText> updateProfileEditTexts = new ArrayList<>();
    private ChannelManager channelManager;

    /**
     * Values compared with goTo in updateUserProfile to choose which page to open after a
     * successful profile update.
     */
    private int GO_TO_BOOKING = 1;
    private int GO_TO_STORE = 2;
    /**
     * Target to open once the profile update has succeeded
     */
    private int goTo = 0;

    /**
     * Binds every view, wires the button and sheet handlers, and starts the channel detail
     * request; the asynchronous result arrives on the main thread later, so views it touches, such
     * as the settings icon, are bound by the end of this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard closed on entry even though the bottom sheets contain text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_channel_detail);

        channelManager = CompositionRoot.getChannelManager(ChannelDetailActivity.this);

        insertionsList = findViewById(R.id.news_list);
        relatedChannelList = findViewById(R.id.related_list);

        // Runs while channel is still null, so loadChannelDetailFromAPI is told to show its
        // progress dialog on first creation.
        getDataFromExtras();
        actionbarCustomization();

        /*
         * Google Maps
         */
        mMapView = findViewById(R.id.map);
        // The map view needs the lifecycle calls forwarded to it, starting with onCreate and the
        // saved state; getMapAsync then calls onMapReady once the map can be used.
        mMapView.onCreate(savedInstanceState);
        MapsInitializer.initialize(this);
        mMapView.getMapAsync(this);

        infoLayout = findViewById(R.id.info_layout);
        newsLayout = findViewById(R.id.news_layout);
        relatedLayout = findViewById(R.id.related_layout);
        mainScrollView = findViewById(R.id.channelProfileDetailScrollView);

        infoBtn = findViewById(R.id.info_btn);
        newsBtn = findViewById(R.id.news_btn);
        relatedBtn = findViewById(R.id.related_btn);

        // The info tab starts selected, matching the layout params the info section has before any
        // tab is tapped.
        infoBtn.setSelected(true);
        chatBtn = findViewById(R.id.btn_chat);
        storeBtn = findViewById(R.id.btn_store);
        bookingBtn = findViewById(R.id.btn_booking);

        // Guests only get the login dialog; signed-in users need the channel's "IsChatEnabled"
        // property set to "True" in any letter case before a chat can open.
        chatBtn.setOnClickListener(v -> {
            if (SharedPreferenceUtil.isGuestUser()) {
                LoginDialog loginDialog = new LoginDialog();
                loginDialog.show(getSupportFragmentManager(), "LoginDialogFragment");
                return;
            }

            boolean chatIsActive = false;
            if (channel != null && channel.getProperties() != null) {
                // Every property is checked and a later "IsChatEnabled" entry overrides an earlier
                // one; with no such property chatIsActive stays false and the not-available alert
                // is shown.
                for (Property prop : channel.getProperties()) {
                    if (prop.getPropertyName().equals("IsChatEnabled")) {
                        chatIsActive = prop.getPropertyValue().equalsIgnoreCase("True");
                    }
                }
            }

            if (!chatIsActive) {
                showAlert(R.mipmap.chat_icon, getString(R.string.chat_not_available), "");
                return;
            }

            AnalyticsUtils.logAnalyticsEvent(this,
                    "channel",
                    "activity",
                    "chatOpen");
            if (channel != null) {
                // Channels in the user's own channel list open the channel chat directly
                List<Channel> channels = CompositionRoot.getMyChannelsStore(ChannelDetailActivity.this).getMyChannels();
                // The contains check relies on Channel's equals; a channel in the user's own list
                // opens ChatChannelActivity without the sign-in step below.
                if (channels != null && channels.contains(channel)) {
                    Intent intentMessageActivity = new Intent(ChannelDetailActivity.this, ChatChannelActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.dalteria.channel.object", channel);
                    intentMessageActivity.putExtras(bundle);
                    startActivity(intentMessageActivity);
                    overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                    return;
                }

                // For other channels the user is first signed in through FirebaseAuthRequest, and
                // MessageActivity opens only from the success callback.
                FirebaseAuthRequest firebaseAuthRequest = new FirebaseAuthRequest();
                firebaseAuthRequest.loginFirebaseUser(ChannelDetailActivity.this, new FirebaseAuthRequestCallback() {
                    @Override
                    public void onLoginSuccess(FirebaseUser firebaseUser) {
                        Intent intentMessageActivity = new Intent(ChannelDetailActivity.this, MessageActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("com.dalteria.channel.object", channel);
                        intentMessageActivity.putExtras(bundle);
                        startActivity(intentMessageActivity);
                        overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                    }

                    @Override
                    public void onRequestFailure(Exception exception) {
                        // Falls back to the generic login message when the exception has no
                        // message or an empty one.
                        String errorMessage = exception.getMessage() != null && !exception.getMessage().isEmpty() ?
                                exception.getMessage() : getString(R.string.login_generic_error_message);
                        Toast.makeText(ChannelDetailActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // get the bottom sheet view
        CardView bottomSheet = findViewById(R.id.bottom_sheet);
        // BottomSheetBehavior.from expects the card's layout params to carry a
        // BottomSheetBehavior, as the layout file must declare.
        sheetBehavior = BottomSheetBehavior.from(bottomSheet);

        CardView confirmEmailSheet = findViewById(R.id.confirm_email_bottom_sheet);
        confirmEmailSheetBehavior = BottomSheetBehavior.from(confirmEmailSheet);

        ImageView close = bottomSheet.findViewById(R.id.close);
        close.setOnClickListener(v -> {
            AnalyticsUtils.logAnalyticsEvent(this, "booking", "", "completeProfileBack");
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });

        // Starts the update request from the cached profile so the fields the user is not asked
        // for are sent with their current values; latitude and longitude are always sent as 0.0.
        UserProfile profile = SharedPreferenceUtil.GetCurrentUserProfile();
        if (profile != null) {
            UpdateUserProfile updateUserProfile = new UpdateUserProfile();
            updateUserProfile.setFirstname(profile.getFirstname());
            updateUserProfile.setLastname(profile.getLastname());
            updateUserProfile.setCity(profile.getCity());
            updateUserProfile.setBirthyear(profile.getBirthyear());
            updateUserProfile.setGender(profile.getGender());
            updateUserProfile.setEmail(profile.getEmail());
            updateUserProfile.setLatitude(0.0);
            updateUserProfile.setLongitude(0.0);

            // The sheets are wired only when email, first name or last name is missing; with a
            // complete profile, or no cached profile, updateProfileEditTexts stays empty and
            // booking goes straight to goToBooking.
            if ((profile.getEmail() == null || profile.getEmail().isEmpty()) ||
                    (profile.getFirstname() == null || profile.getFirstname().isEmpty()) ||
                    (profile.getLastname() == null || profile.getLastname().isEmpty())) {
                EditText firstname = bottomSheet.findViewById(R.id.firstname);
                EditText lastname = bottomSheet.findViewById(R.id.lastname);
                EditText email = bottomSheet.findViewById(R.id.email);
                Button confirm = bottomSheet.findViewById(R.id.confirm);
                confirm.setOnClickListener(new ChannelDetailClickListener(this, firstname, updateUserProfile, lastname, email));

                EditText personal_code = confirmEmailSheet.findViewById(R.id.personal_code);
                Button confirm_personal_code = confirmEmailSheet.findViewById(R.id.confirm);
                personal_code.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The personal code confirm button is enabled only while the field holds
                        // text, and is dimmed to 0.4 alpha otherwise.
                        if (personal_code.getText().length() == 0) {
                            confirm_personal_code.setEnabled(false);
                            confirm_personal_code.setAlpha(0.4f);
                        } else {
                            confirm_personal_code.setEnabled(true);
                            confirm_personal_code.setAlpha(1f);
                        }
                    }
                });

                confirm_personal_code.setOnClickListener(v -> {
                    // The code is set on the same updateUserProfile object the first sheet filled
                    // in, so names and email typed earlier are sent again along with it.
                    updateUserProfile.setPersonalCode(personal_code.getText().toString());
                    updateUserProfileAction(updateUserProfile);
                });

                // Fields that already have a value are removed from the sheet and left out of the
                // list, so only the missing ones are shown and checked.
                if (profile.getFirstname() != null && !profile.getFirstname().isEmpty()) {
                    ((ViewGroup) firstname.getParent()).removeView(firstname);
                } else {
                    updateProfileEditTexts.add(firstname);
                }

                if (profile.getLastname() != null && !profile.getLastname().isEmpty()) {
                    ((ViewGroup) lastname.getParent()).removeView(lastname);
                } else {
                    updateProfileEditTexts.add(lastname);
                }

                if (profile.getEmail() != null && !profile.getEmail().isEmpty()) {
                    ((ViewGroup) email.getParent()).removeView(email);
                } else {
                    updateProfileEditTexts.add(email);
                }

                // Each watcher rechecks every missing field, not only its own; with first name and
                // email missing, typing only a first name leaves confirm disabled until the email
                // field also has text.
                for (EditText editText : updateProfileEditTexts) {
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (checkForm(updateProfileEditTexts)) {
                                confirm.setEnabled(true);
                                confirm.setAlpha(1f);
                            } else {
                                confirm.setEnabled(false);
                                confirm.setAlpha(0.4f);
                            }
                        }
                    });
                }
            }
        }
        // Guests get the login dialog; otherwise two analytics events are logged, the second
        // carrying the channel id and name, for example "bookingOpen: (Id:42)Name".
        bookingBtn.setOnClickListener(v -> {
            if (SharedPreferenceUtil.isGuestUser()) {
                LoginDialog loginDialog = new LoginDialog();
                loginDialog.show(getSupportFragmentManager(), "LoginDialogFragment");
                return;
            }

            if (channel != null) {
                AnalyticsUtils.logAnalyticsEvent(this,
                        "booking",
                        "",
                        "bookingOpen");

                AnalyticsUtils.logAnalyticsEvent(this,
                        "booking",
                        "",
                        String.format("bookingOpen: (Id:%d)%s", channel.getId(), channel.getName()));

                // A profile with missing fields records booking as the pending target, so a later
                // successful update in updateUserProfile continues straight into goToBooking.
                if (updateProfileEditTexts.size() > 0) {
                    goTo = GO_TO_BOOKING;

                    // Tapping booking while either sheet is expanded collapses the profile sheet
                    // instead of reopening it.
                    if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ||
                            confirmEmailSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    } else {
                        AnalyticsUtils.logAnalyticsEvent(this, "booking", "", "completeProfileOpen");
                        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                } else {
                    goToBooking();
                }
            }
        });

        // Unlike chat and booking, the store has no guest check and no profile requirement.
        storeBtn.setOnClickListener(v -> {
            AnalyticsUtils.logAnalyticsEvent(this, "channel", "activity", "storeOpen");
            if (channel != null) {
                goToStore();
            }
        });

        // Both sheets drive the same dim view: while a sheet slides the view is shown with alpha
        // equal to slideOffset, from 0 when collapsed to 1 when expanded, and it is hidden again
        // on collapse.
        final View viewBg = findViewById(R.id.bg);
        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    viewBg.setVisibility(View.INVISIBLE);
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    viewBg.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                viewBg.setVisibility(View.VISIBLE);
                viewBg.setAlpha(slideOffset);
            }
        });

        confirmEmailSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    viewBg.setVisibility(View.INVISIBLE);
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    viewBg.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                viewBg.setVisibility(View.VISIBLE);
                viewBg.setAlpha(slideOffset);
            }
        });

        // The selected tab takes the full size below the button row, and each other tab gets
        // params1 whose height of 0 dip converts to 0 pixels, so the tabs switch by height rather
        // than by visibility.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.btn_layout);

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()));
        params1.addRule(RelativeLayout.BELOW, R.id.btn_layout);

        // Each tab button selects itself, deselects the other two, and gives the full-size params
        // to its own section only.
        infoBtn.setOnClickListener(v -> {
            infoBtn.setSelected(true);
            newsBtn.setSelected(false);
            relatedBtn.setSelected(false);
            infoLayout.setLayoutParams(params);
            relatedLayout.setLayoutParams(params1);
            newsLayout.setLayoutParams(params1);
        });

        newsBtn.setOnClickListener(v -> {
            newsBtn.setSelected(true);
            infoBtn.setSelected(false);
            relatedBtn.setSelected(false);
            newsLayout.setLayoutParams(params);
            relatedLayout.setLayoutParams(params1);
            infoLayout.setLayoutParams(params1);
        });

        relatedBtn.setOnClickListener(v -> {
            relatedBtn.setSelected(true);
            infoBtn.setSelected(false);
            newsBtn.setSelected(false);
            relatedLayout.setLayoutParams(params);
            newsLayout.setLayoutParams(params1);
            infoLayout.setLayoutParams(params1);
        });

        // On first creation channel is still null here because the detail result arrives later, so
        // in that case onChannelDetailSuccess calls PopulateUi instead.
        if (channel != null)
            PopulateUi(channel);

        relatedChannelTxt = findViewById(R.id.relatedChannelTxt);
    }

    /**
     * Confirm button of the profile sheet (through ChannelDetailClickListener).
     */
    void onProfileConfirmClick(EditText firstname, UpdateUserProfile updateUserProfile, EditText lastname, EditText email, View v) {
        // Only fields with text overwrite the prefilled values; fields removed from the sheet in
        // onCreate are still passed in but stay empty, so their cached values are kept.
        if (firstname != null && firstname.getText().length() > 0) {
            updateUserProfile.setFirstname(firstname.getText().toString());
        }
        if (lastname != null && lastname.getText().length() > 0) {
            updateUserProfile.setLastname(lastname.getText().toString());
        }
        if (email != null && email.getText().length() > 0) {
            updateUserProfile.setEmail(email.getText().toString());
        }

        AnalyticsUtils.logAnalyticsEvent(this, "booking", "", "completeProfileConfirm_btnClick");
        updateUserProfileAction(updateUserProfile);
    }

    /**
     * Sends the profile update on the io scheduler and handles the result on the main thread; the
     * progress dialog is shown on subscribe and dismissed in doFinally after either outcome. The
     * progressDialog field is shared with the other loaders, so the most recent dialog replaces
     * the reference.
     */
    private void updateUserProfileAction(UpdateUserProfile updateUserProfile) {
        UserManager userManager = CompositionRoot.getUserManager(ChannelDetailActivity.this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));

        cd().add(userManager.editProfile(updateUserProfile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> progressDialog.show())
                .doFinally(progressDialog::dismiss)
                .subscribe(userProfile -> updateUserProfile(userProfile), throwable -> {
                    System.out.println("updateProfile error");
                    throwable.printStackTrace();
                    // Errors are mapped by type: an email already in use gives a toast, an invalid
                    // personal code switches to the code sheet, a precondition failure shows the
                    // shared API dialog, and anything else shows the server error toast.
                    if (throwable instanceof UserManager.EmailAlreadyRegisteredException) {
                        Toast.makeText(this, getString(R.string.email_already_registered),
                                Toast.LENGTH_LONG).show();
                    } else if (throwable instanceof UserManager.InvalidPersonalCodeException) {
                        // The first invalid-code error moves the user from the profile sheet to
                        // the code sheet; an error arriving while the code sheet is already open
                        // means the entered code was rejected, so a toast is shown instead.
                        if (sheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED)
                            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                        if (confirmEmailSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED)
                            confirmEmailSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        else Toast.makeText(this, getString(R.string.personal_code_invalid),
                                Toast.LENGTH_LONG).show();

                    } else if (throwable instanceof AppManager.PreconFailedException) {
                        ApiErrorUtils.showPreconFailedExceptionDialog(this);
                    } else Toast.makeText(this, getString(R.string.server_error_message),
                            Toast.LENGTH_LONG).show();
                }));
    }

    /**
     * Offline devices get only a toast. Otherwise the booking page opens in a WebViewFragment
     * inside container_info_channel, using the channel's BookingUrl when present and a shop URL
     * built from the channel id when not.
     */
    private void goToBooking() {
        // The token is Base64 with NO_WRAP and then escaped with Uri.encode, so characters such as
        // '+', '/' and '=' become percent escapes; trailing "==" padding becomes "%3D%3D".
        if (NetworkUtil.isOnline()) {
            // The token is sent as Base64 of "at=<token>", escaped for the URL.
            String tokenBase64Encoded = Uri.encode(Base64.encodeToString(
                    ("at=" + SharedPreferenceUtil.GetUserAccessToken()).getBytes(), Base64.NO_WRAP));

            String url = "";
            boolean bookingIsActive = false;

            // Both properties are read in one pass and a later entry overrides an earlier one;
            // BookingUrl goes through withAccessToken, so only URLs on the shop host receive the
            // token.
            if (channel != null && channel.getProperties() != null) {
                for (Property prop : channel.getProperties()) {
                    if (prop.getPropertyName().equals("IsBookingEnabled")) {
                        bookingIsActive = prop.getPropertyValue().equalsIgnoreCase("True");
                    }

                    if (prop.getPropertyName().equals("BookingUrl")) {
                        url = withAccessToken(prop.getPropertyValue(), tokenBase64Encoded);
                    }
                }
            }

            // Booking must be enabled explicitly; a channel with a BookingUrl but no
            // "IsBookingEnabled" equal to "True" still gets the not-available alert.
            if (!bookingIsActive) {
                showAlert(R.mipmap.chat_icon, getString(R.string.booking_not_available), "");
                return;
            }

            // With no BookingUrl the path is built from the shop base string; for channel id 42
            // the result is the base followed by "booking/42?_mba=" and the encoded token.
            if (url.isEmpty())
                url = String.format("%sbooking/%d?_mba=%s",
                        getString(R.string.base_url_shop), channel.getId(), tokenBase64Encoded);

            // The fragment receives its title, URL and the channel as arguments under the same
            // keys goToStore uses.
            Bundle bundle = new Bundle();
            bundle.putString("com.dalteria.web_view.title", getString(R.string.booking));
            bundle.putString("com.dalteria.web_view.url", url);
            bundle.putSerializable("com.dalteria.channel.object", channel);
            FragmentHelper.changeFragment(this, R.id.container_info_channel, new WebViewFragment(), true, bundle);
        } else {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chooses the store URL and, when online, replaces the profile with a full-height
     * WebViewFragment in container_for_store; the back handlers reverse the visibility and height
     * changes made here.
     */
    private void goToStore() {
        String url = "";
        if (channel != null && channel.getProperties() != null) {
            String tokenBase64Encoded = Uri.encode(Base64.encodeToString(
                    ("at=" + SharedPreferenceUtil.GetUserAccessToken()).getBytes(), Base64.NO_WRAP));

            // "StoreUrl" and "DigitalMenuUrl" are treated alike, so when both exist the one later
            // in the property list wins; the token is only computed when the channel has
            // properties.
            for (Property prop : channel.getProperties()) {
                if (prop.getPropertyName().equals("StoreUrl") || prop.getPropertyName().equals("DigitalMenuUrl")) {
                    url = withAccessToken(prop.getPropertyValue(), tokenBase64Encoded);
                }
            }
        }

        // A channel without either property still opens a page, the shop's "store-not-available"
        // path, instead of an alert as booking shows.
        if (url.isEmpty()) {
            url = String.format("%sstore-not-available", getString(R.string.base_url_shop));
        }

        // The URL is chosen before the connectivity check, so offline users get only the toast and
        // none of the layout changes below.
        if (NetworkUtil.isOnline()) {
            // The cover and info containers are hidden so the store container can take their
            // place.
            findViewById(R.id.channelProfileCoverLayout).setVisibility(View.GONE);
            findViewById(R.id.container_info_channel).setVisibility(View.GONE);

            Bundle bundle = new Bundle();
            bundle.putString("com.dalteria.web_view.title", getString(R.string.store));
            bundle.putString("com.dalteria.web_view.url", url);
            bundle.putSerializable("com.dalteria.channel.object", channel);
            bundle.putSerializable("com.dalteria.match.parent", true);
            // A redirect URL from the launching intent is passed to the fragment once and then
            // removed from the intent, so a later call to goToStore does not forward it again.
            Bundle data = getIntent().getExtras();
            if (data != null && data.containsKey("com.dalteria.redirect.url")) {
                bundle.putString("com.dalteria.redirect.url", data.getString("com.dalteria.redirect.url"));
                getIntent().removeExtra("com.dalteria.redirect.url");
            }

            findViewById(R.id.container_for_store).setVisibility(View.VISIBLE);
            FragmentHelper.changeFragment(this, R.id.container_for_store, new WebViewFragment(), true, bundle);

            // The scroll view switches to wrap_content while the store page is shown; both back
            // handlers set it back to match_parent.
            ViewGroup.LayoutParams p = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mainScrollView.setLayoutParams(p);
        } else {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Appends "?_mba=" and the token only when the URL's scheme and host match those of
     * base_url_shop, compared without case; a URL on any other host, or one with no host, is
     * returned unchanged.
     */
    private String withAccessToken(String url, String tokenBase64Encoded) {
        if (url == null) {
            return String.format("%s?_mba=%s", url, tokenBase64Encoded);
        }
        Uri target = Uri.parse(url);
        Uri shop = Uri.parse(getString(R.string.base_url_shop));
        // Either null check makes the comparison fail, so a relative URL or one without a scheme
        // is returned without the token.
        if (target.getHost() != null && target.getHost().equalsIgnoreCase(shop.getHost())
                && target.getScheme() != null && target.getScheme().equalsIgnoreCase(shop.getScheme())) {
            return String.format("%s?_mba=%s", url, tokenBase64Encoded);
        }
        return url;
    }

    /**
     * Runs after the server accepts the profile update. Clearing the field list makes later
     * booking taps skip the sheet, the new profile replaces the cached one, both sheets collapse,
     * the keyboard closes, and the pending target in goTo is opened.
     */
    private void updateUserProfile(UserProfile userProfile) {
        if (updateProfileEditTexts != null)
            updateProfileEditTexts.clear();

        // Update logged user cache
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.profile",
                ObjectUtil.convertToString(userProfile));

        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        confirmEmailSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        // The keyboard is hidden from the focused view's window token before focus is cleared,
        // because after clearFocus getCurrentFocus may no longer return that view.
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            getCurrentFocus().clearFocus();
        }

        if (goTo == GO_TO_BOOKING) {
            goToBooking();
        } else if (goTo == GO_TO_STORE) {
            goToStore();
        }
    }

    /**
     * Shows the coming_soon_alert layout as a dialog without a title bar, closed only by its close
     * icon; chat and booking both use it for their not-available messages.
     */
    private void showAlert(int iconId, String title, String description) {
        View confirmLayout = getLayoutInflater().inflate(R.layout.coming_soon_alert, null);
        ImageView close = confirmLayout.findViewById(R.id.close);
        ImageView icon = confirmLayout.findViewById(R.id.icon);
        icon.setImageResource(iconId);
        TextView titleTextView = confirmLayout.findViewById(R.id.title);
        TextView descriptionTextView = confirmLayout.findViewById(R.id.description);
        titleTextView.setText(title);
        descriptionTextView.setText(description);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(confirmLayout);
        final AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Does nothing until channel is set; onMapReady and onChannelDetailSuccess both call it, so
     * whichever of the map and the detail arrives second places the pin.
     */
    private void googleMapsInit() {
        if (channel != null) {
            // Forwards the resume call to the map view so that it starts drawing.
            mMapView.onResume();

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View markerLayoutView = inflater.inflate(R.layout.custom_marker_layout, null);
            ImageView markerImageView = markerLayoutView.findViewById(R.id.icon);

            // The blue location dot is shown only when fine location permission is already
            // granted; the platform's my-location button stays hidden in every case.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
            }
            map.getUiSettings().setMyLocationButtonEnabled(false);

            // Once the profile picture is loaded, the marker layout is rendered as the map pin
            ImagePinLoadedCallback imagePinLoadedCallback = new ImagePinLoadedCallback() {
                @Override
                public void onSuccess() {
                    LatLng position = new LatLng(channel.getLatitude(), channel.getLongitude());
                    MarkerOptions options = new MarkerOptions();
                    options.position(position);
                    options.icon(BitmapDescriptorFactory
                            .fromBitmap(createDrawableFromView(ChannelDetailActivity.this, markerLayoutView)));
                    map.addMarker(options);

                    // Centers the camera on the channel at zoom level 15 right after the pin is
                    // added.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
                }
            };
            // When the picture fails to load, the inherited onError does nothing, so no marker is
            // added.
            Picasso.with(this)
                    .load(channel.getProfilePictureUrl())
                    .into(markerImageView, imagePinLoadedCallback);

            // Any tap on the small map opens MapsActivity with the channel passed as a
            // serializable extra.
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {

                    Intent map = new Intent(ChannelDetailActivity.this, MapsActivity.class);
                    map.putExtra("com.dalteria.channel.object", channel);
                    startActivity(map);
                }
            });
        }
    }

    /**
     * Stores the map first, because googleMapsInit reads the field.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        googleMapsInit();
    }

    /**
     * Fills the header and the info section from the channel; onChannelDetailSuccess calls it each
     * time detail data arrives, so the follow handler and the property-driven icons are set again
     * on every load.
     */
    private void PopulateUi(Channel channel) {
        progressBar = findViewById(R.id.progressBar);
        // One progress bar serves both image loads, and whichever callback finishes first hides
        // it.
        progressBar.setVisibility(View.VISIBLE);

        channelProfileCover = findViewById(R.id.channelProfileCover);
        if (StringUtils.hasLength(channel.getCoverPictureUrl())) {
            Picasso.with(this)
                    .load(channel.getCoverPictureUrl())
                    .into(channelProfileCover, new ImageLoadedCallback(progressBar));
        }

        channelProfileImg = findViewById(R.id.channelProfilePicture);
        if (StringUtils.hasLength(channel.getProfilePictureUrl())) {
            Picasso.with(this)
                    .load(channel.getProfilePictureUrl())
                    .transform(new CropCircleTransformation())
                    .into(channelProfileImg, new ImageLoadedCallback(progressBar));
        }

        channelName = findViewById(R.id.channelName);
        channelName.setText(channel.getName());

        channelMainCategory = findViewById(R.id.channelMainCategory);
        channelMainCategory.setText(channel.getMainCategory().getName());

        channelFullAddress = findViewById(R.id.channelFullAddress);
        channelFullAddress.setText(channel.getFullAddress());

        followersNumbers = findViewById(R.id.followers_numbers);
        followersNumbers.setText(String.valueOf(channel.getFollowersNumber()));
        btnFollow = findViewById(R.id.btn_follow);

        // A follower sees the following image with no click handler; anyone else gets a follow
        // handler that sends guests to the login dialog and otherwise calls channelSubscription.
        if (channel.isUserIsFollower()) {
            btnFollow.setImageResource(R.mipmap.following_btn);
        } else {
            btnFollow.setImageResource(R.mipmap.follow_btn);
            btnFollow.setOnClickListener(v -> {
                if (SharedPreferenceUtil.isGuestUser()) {
                    LoginDialog loginDialog = new LoginDialog();
                    loginDialog.show(getSupportFragmentManager(), "LoginDialogFragment");
                    return;
                }

                channelSubscription();
            });
        }

        channelDescription = findViewById(R.id.description);

        contactList = findViewById(R.id.contacts);

        openingRuleList = findViewById(R.id.openingRules);

        // Posting the reset runs it after the pending layout pass, so the screen starts at the top
        // once the new content has been measured.
        mainScrollView.post(new Runnable() {
            @Override
            public void run() {
                mainScrollView.setScrollY(0);
            }
        });

        List<Property> properties = channel.getProperties();
        if (properties != null) {
            for (Property property : channel.getProperties()) {
                // The store button icon follows the property type; when both store properties
                // exist, the one later in the list sets the icon.
                if (property.getPropertyName().equals("StoreUrl"))
                    storeBtn.setImageResource(R.mipmap.store_icon);

                if (property.getPropertyName().equals("DigitalMenuUrl"))
                    storeBtn.setImageResource(R.mipmap.icon_menu_digitale);

                if (property.getPropertyName().equals("AccessibilityLevel")) {
                    findViewById(R.id.accessibility_level_container).setVisibility(View.VISIBLE);
                    TextView accessibilityLevelText = findViewById(R.id.accessibility_level_text);
                    ImageView accessibilityLevelIcon = findViewById(R.id.accessibility_level_icon);
                    // Any value other than "Accessible" or "PartiallyAccessible" falls through to
                    // the not-accessible text and icon, just as "NotAccessible" does.
                    switch (property.getPropertyValue()) {
                        case "Accessible":
                            accessibilityLevelText.setText(getString(R.string.accessible));
                            accessibilityLevelIcon.setImageResource(R.mipmap.completamente_access);
                            break;
                        case "PartiallyAccessible":
                            accessibilityLevelText.setText(getString(R.string.partially_accessible));
                            accessibilityLevelIcon.setImageResource(R.mipmap.parzialmente_access);
                            break;
                        case "NotAccessible":
                        default:
                            accessibilityLevelText.setText(getString(R.string.not_accessible));
                            accessibilityLevelIcon.setImageResource(R.mipmap.non_access);
                            break;
                    }

                }
            }
        }
    }

    /**
     * Renders a view that is not attached to any window into a bitmap. The context must be an
     * Activity, since it is cast to one to read the display size.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        view.setLayoutParams(new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The raw pixel sizes are passed as measure specs whose mode bits are zero, meaning
        // UNSPECIFIED, so the view is measured at its content size; a marker that wraps to 120 by
        // 150 on a 1080 by 1920 display gives a 120 by 150 bitmap.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        // The bitmap uses the measured size rather than the layout bounds, so its size matches the
        // content only.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Handles the platform fragment back stack returned by getFragmentManager, which is separate
     * from the support manager used by the action bar back icon.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();

            // After super handles the press, the profile containers are shown again, the store
            // container is hidden and the scroll view is set back to match_parent, undoing
            // goToStore.
            findViewById(R.id.channelProfileCoverLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.container_info_channel).setVisibility(View.VISIBLE);
            findViewById(R.id.container_for_store).setVisibility(View.GONE);

            ViewGroup.LayoutParams p = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mainScrollView.setLayoutParams(p);

            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
        }
    }

    /**
     * Inflates the custom action bar and binds its icons by id: the "calendarIcon" view acts as
     * settings, "image" as share and "drawer" as back, while the cart icon and its badge are
     * driven by showCartIcon.
     */
    public void actionbarCustomization() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View normalActionBar = inflater.inflate(R.layout.custom_actionbar, null);

        customActionBarTitle = normalActionBar.findViewById(R.id.title_text);
        settings = normalActionBar.findViewById(R.id.calendarIcon);
        customActionBarTitle.setTextColor(getResources().getColor(R.color.white));
        share = normalActionBar.findViewById(R.id.image);
        cartIcon = normalActionBar.findViewById(R.id.cartIcon);
        badgeText = normalActionBar.findViewById(R.id.badgeText);
        share.setImageResource(R.mipmap.share_icon);
        customActionBarTitle.setText(R.string.channel_profile);
        back = normalActionBar.findViewById(R.id.drawer);
        back.setImageResource(R.mipmap.back_icon);
        // The back icon first walks back through the web page's history, then pops the web
        // fragment and restores the profile layout, and finishes the activity only when the
        // support back stack is empty.
        back.setOnClickListener(v -> {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // The fragment is looked up by the tag WebViewFragment.class.toString(), so it
                // must have been added under that tag for this branch to find it.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(WebViewFragment.class.toString());

                if (fragment instanceof WebViewFragment) {
                    WebViewFragment webViewFragment = (WebViewFragment) fragment;
                    if (webViewFragment.canGoBack()) {
                        webViewFragment.goBack();
                    } else {
                        getSupportFragmentManager().popBackStack();

                        findViewById(R.id.channelProfileCoverLayout).setVisibility(View.VISIBLE);
                        findViewById(R.id.container_info_channel).setVisibility(View.VISIBLE);
                        findViewById(R.id.container_for_store).setVisibility(View.GONE);

                        ViewGroup.LayoutParams p = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        mainScrollView.setLayoutParams(p);
                    }
                }
            } else {
                finish();
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            }
        });

        share.setVisibility(View.VISIBLE);
        // The share link carries the encrypted channel id followed by "/"; if encryption throws
        // any of the listed exceptions it is printed and cryptedID stays null before the chooser
        // opens.
        share.setOnClickListener(v -> {
            String cryptedID = null;
            try {
                CryptoHandler ch = new CryptoHandler();
                cryptedID = ch.encrypt(String.valueOf(channelId)) + "/";
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }
            show_custom_chooser(cryptedID);
        });
        // Runs during onCreate, while channel is normally still null, so the settings handler for
        // followers is usually installed by onChannelDetailSuccess instead.
        if (channel != null && channel.isUserIsFollower()) {
            settings = normalActionBar.findViewById(R.id.calendarIcon);
            settings.setImageResource(R.mipmap.option_icon);
            settings.setVisibility(View.VISIBLE);
            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Launch Channel Settings Activity
                    Intent settingsActivity = new Intent(getApplicationContext(), ChannelSettingsActivity.class);

                    // Both ids are passed as strings, and the subscription id only when it is not
                    // 0, since 0 is the value for a channel without a subscription.
                    settingsActivity.putExtra("com.dalteria.channel.id", String.valueOf(channel.getId()));
                    if (channel.getSubscriptionId() != 0) {
                        settingsActivity.putExtra("com.dalteria.subscription.channel.id", String.valueOf(channel.getSubscriptionId()));
                    }

                    startActivity(settingsActivity);
                    overridePendingTransition(R.animator.pull_top_from_bottom, R.animator.push_out_to_bottom);
                }
            });
        }

        // getActionBar returns the platform action bar, which the activity theme has to provide
        // for the custom view to be shown.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(normalActionBar);
    }

    /**
     * A visible title shows settings and share and hides the cart, giving share the same handler
     * that actionbarCustomization sets; a hidden title hides settings and share and removes the
     * share handler.
     */
    public void setActionBarTitle(String title, boolean showTitle) {
        this.customActionBarTitle.setText(title);

        if (showTitle) {
            cartIcon.setVisibility(View.INVISIBLE);
            settings.setVisibility(View.VISIBLE);

            share.setVisibility(View.VISIBLE);
            share.setImageResource(R.mipmap.share_icon);
            share.setOnClickListener(v -> {
                String cryptedID = null;
                try {
                    CryptoHandler ch = new CryptoHandler();
                    cryptedID = ch.encrypt(String.valueOf(channelId)) + "/";
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                }
                show_custom_chooser(cryptedID);
            });
        } else {
            settings.setVisibility(View.INVISIBLE);
            share.setVisibility(View.INVISIBLE);
            share.setOnClickListener(null);
        }
    }

    /**
     * Can be called from a web view callback on another thread; such a call is run again on the UI
     * thread, where the views are changed.
     */
    public void showCartIcon(final WebView wv, final boolean showIcon, final int itemsCount, final String url) {
        if (Thread.currentThread() != getMainLooper().getThread()) {
            runOnUiThread(() -> showCartIcon(wv, showIcon, itemsCount, url));
            return;
        }
        // The settings icon is hidden for both values of showIcon, since the cart icon takes its
        // place.
        settings.setVisibility(View.INVISIBLE);
        if (showIcon) {
            // By this point the call is on the main thread, so runOnUiThread runs the block
            // immediately instead of posting it.
            ChannelDetailActivity.this.runOnUiThread(() -> {
                // Show/Update badge
                if (itemsCount > 0) {
                    // A positive count shows the badge, so 3 items shows "3"; a count of 0 hides
                    // the badge while the cart icon stays visible.
                    badgeText.setVisibility(View.VISIBLE);
                    String itemsText = String.format("%d", itemsCount);
                    badgeText.setText(itemsText);
                } else {
                    badgeText.setVisibility(View.INVISIBLE);
                }
                badgeText.setBackground(ContextCompat.getDrawable(ChannelDetailActivity.this, R.drawable.badge_circle_black));

                cartIcon.setVisibility(View.VISIBLE);
                // Tapping the cart loads the given URL in the web view that reported the cart.
                cartIcon.setOnClickListener(v -> wv.loadUrl(url));
            });
        } else {
            badgeText.setVisibility(View.INVISIBLE);

            cartIcon.setVisibility(View.INVISIBLE);
            cartIcon.setOnClickListener(null);
        }
    }

    /**
     * Reads the channel id, marks a tapped geofence notification as read, and starts the detail
     * request when online; offline, only a toast is shown and the screen stays without channel
     * data.
     */
    private void getDataFromExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("com.dalteria.channel.id")) {
                String id = extras.getString("com.dalteria.channel.id");
                if (StringUtils.hasLength(id)) {
                    // Integer.parseInt throws NumberFormatException if the extra holds anything
                    // other than a decimal integer.
                    channelId = Integer.parseInt(id);

                    if (extras.containsKey("com.dalteria.geofence.notification.tap.event")) {
                        // -1 means no region id was given; the notification is marked read only
                        // when the tap flag is true and a region id was present.
                        int regionId = -1;
                        if (extras.containsKey("com.dalteria.geofence.notification.region.identifier"))
                            regionId = Integer.parseInt(extras.getString("com.dalteria.geofence.notification.region.identifier"));

                        if (extras.getBoolean("com.dalteria.geofence.notification.tap.event") && regionId != -1)
                            SharedPreferenceUtil.setReadNotificationItemRegionById(regionId, NotificationType.CHANNEL, true);
                    }

                    // Passes true while channel is unset, so the first load shows a progress
                    // dialog and also runs the map setup on success.
                    if (NetworkUtil.isOnline())
                        loadChannelDetailFromAPI(channel == null, channelId);
                    else
                        Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Shows a new dialog at once and stores it in the shared progressDialog field, which
     * dismissDialog later closes.
     */
    private void createProgressDialog(String progressLabel) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(progressLabel);
        progressDialog.show();
    }

    /**
     * Closes whichever dialog was stored last; a null field means no dialog was ever created.
     */
    private void dismissDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Reloads the news list on every resume while online, so it is current after returning from
     * another screen; on first start, onChannelDetailSuccess requests it a second time through
     * loadTabsContentFromAPI.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtils.trackAnalyticsScreen(this, "Channel Profile View");

        if (NetworkUtil.isOnline()) {
            loadInsertionsFromApi();
        }

        Bundle extras = getIntent().getExtras();
        // The unfollow extra is not removed, so every later resume with the same intent runs
        // UnfollowFromSettings again.
        if (extras != null) {
            if (extras.containsKey("com.dalteria.channel.unfollow"))
                UnfollowFromSettings();
        }
    }

    /**
     * Replacing the stored intent lets onResume, which runs after this, read the extras of the
     * newest launch, such as the unfollow flag.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) setIntent(intent);
    }


    /**
     * Puts the screen back in the not-following state. It expects channel, btnFollow and settings
     * to be set, which holds once the channel detail has loaded.
     */
    private void UnfollowFromSettings() {
        channel.setSubscriptionId(0);
        channel.setUserIsFollower(false);
        btnFollow.setImageResource(R.mipmap.follow_btn);
        btnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SharedPreferenceUtil.isGuestUser()) {
                    LoginDialog loginDialog = new LoginDialog();
                    loginDialog.show(getSupportFragmentManager(), "LoginDialogFragment");
                    return;
                }
                channelSubscription();
            }
        });
        settings.setVisibility(View.GONE);


    }

    /**
     * The two branches differ only in the progress dialog: the first load shows one from subscribe
     * until doFinally, while a reload with a channel already present refreshes quietly. Both send
     * a precondition failure to the shared API dialog and any other error to a server error toast.
     */
    private void loadChannelDetailFromAPI(boolean showProgressDialog, int id) {
        if (showProgressDialog) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.dialog_channel_retrieve_data));

            cd().add(channelManager.getChannelDetail(id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> progressDialog.show())
                    .doFinally(progressDialog::dismiss)
                    .subscribe(channel -> onChannelDetailSuccess(channel, showProgressDialog), throwable -> {
                        System.out.println("channel detail error");
                        throwable.printStackTrace();

                        if (throwable instanceof AppManager.PreconFailedException) {
                            ApiErrorUtils.showPreconFailedExceptionDialog(this);
                        } else Toast.makeText(ChannelDetailActivity.this,
                                getString(R.string.server_error_message), Toast.LENGTH_LONG).show();
                    }));
        } else {
            cd().add(channelManager.getChannelDetail(id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(channel -> onChannelDetailSuccess(channel, showProgressDialog), throwable -> {
                        System.out.println("channel detail error");
                        throwable.printStackTrace();

                        if (throwable instanceof AppManager.PreconFailedException) {
                            ApiErrorUtils.showPreconFailedExceptionDialog(this);
                        } else Toast.makeText(ChannelDetailActivity.this,
                                getString(R.string.server_error_message), Toast.LENGTH_LONG).show();
                    }));
        }
    }

    /**
     * Stores the channel and rebuilds every section from it: settings for followers, the header,
     * the map pin on first load, description, contacts, opening hours and both tabs; a go.to_store
     * extra then opens the store once the properties are known.
     */
    private void onChannelDetailSuccess(Channel object, boolean showProgressDialog) {
        this.channel = object;
        if (channel.isUserIsFollower()) {
            settings.setVisibility(View.VISIBLE);
            settings.setImageResource(R.mipmap.option_icon);
            settings.setOnClickListener(v -> {
                // Launch Channel Settings Activity
                Intent settingsActivity = new Intent(getApplicationContext(), ChannelSettingsActivity.class);

                settingsActivity.putExtra("com.dalteria.channel.id", String.valueOf(channel.getId()));
                if (channel.getSubscriptionId() != 0) {
                    settingsActivity.putExtra("com.dalteria.subscription.channel.id", String.valueOf(channel.getSubscriptionId()));
                }

                startActivity(settingsActivity);
                overridePendingTransition(R.animator.pull_top_from_bottom, R.animator.push_out_to_bottom);
            });
        }

        PopulateUi(this.channel);

        // Only the first load places the pin from here; on a reload showProgressDialog is false,
        // and onMapReady covers the case where the map was not ready yet.
        if (showProgressDialog && map != null)
            googleMapsInit();

        channelDescription.setText(channel.getDescription());

        if (this.channel.getContacts() != null) {
            List<Contact> contacts = sortContacts(this.channel.getContacts());


            contactAdapter = new ContactAdapter(this, contacts);
            contactList.setAdapter(contactAdapter);

            // A ListView inside a scroll view does not size itself to its rows, so its height is
            // set from the children to show every contact.
            HelperListViewInScrollView.setListViewHeightBasedOnChildren(contactList);
        }

        if (this.channel.getOpeningRules() != null && this.channel.getOpeningRules().size() > 0) {
            findViewById(R.id.opening_rules_container).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.icon_times)).setImageResource(R.mipmap.orari_icon);

            List<OpeningRule> openRules = this.channel.getOpeningRules();
            // Sorts the channel's own list in place by ascending priority; Collections.sort is
            // stable, so rules with equal priority keep their received order.
            Collections.sort(openRules, (lhs, rhs) -> lhs.getPriority() - rhs.getPriority());

            // Consecutive rules of the same type are merged into one row
            List<OpenRuleItem> newRules = new ArrayList<>();
            for (int i = 0; i < openRules.size(); i++) {
                OpeningRule rule = openRules.get(i);
                // A rule of the same type as the one before it adds its hours to the last row;
                // after sorting, rules of type A 09:00-13:00, type A 15:00-19:00 and type B
                // 09:00-13:00 give the rows "09:00-13:00, 15:00-19:00" and "09:00-13:00".
                if (i > 0 && rule.getRuleType().equals(openRules.get(i - 1).getRuleType())) {
                    newRules.get(newRules.size() - 1).setRule(String.format("%s, %s-%s", newRules.get(newRules.size() - 1).getRule(), rule.getStartTime(), rule.getEndTime()));
                } else {
                    // A new row takes its type and opening status from the first rule of its
                    // group; a type that appears again after a different one starts a new row.
                    newRules.add(new OpenRuleItem(rule.getRuleType(),
                            String.format("%s-%s", rule.getStartTime(), rule.getEndTime()), rule.getOpeningStatus()));
                }
            }

            OpeningRulesAdapter openingRuleAdapter = new OpeningRulesAdapter(this, newRules);
            openingRuleList.setAdapter(openingRuleAdapter);

            HelperListViewInScrollView.setListViewHeightBasedOnChildren(openingRuleList);
        }

        loadTabsContentFromAPI();

        // The store is opened here rather than in getDataFromExtras because goToStore needs the
        // channel's properties.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("com.dalteria.go.to_store") &&
                extras.getBoolean("com.dalteria.go.to_store")) {
            goToStore();
        }
    }

    /**
     * Assigns display priorities and sorts the given list in place, returning the same list:
     * TELEPHONE 1, MOBILE 2, WEB 3, EMAIL 4, matched without case, and 0 for any other type, which
     * therefore comes first. Every contact needs a non-null type.
     */
    private List<Contact> sortContacts(List<Contact> contacts) {
        // setting priorities
        for (Contact contact : contacts) {
            // Any priority the contact already carried is overwritten, so the order depends only
            // on the type.
            contact.setPriority(0);
            if (contact.getContactType().equalsIgnoreCase("TELEPHONE"))
                contact.setPriority(1);
            if (contact.getContactType().equalsIgnoreCase("MOBILE"))
                contact.setPriority(2);
            if (contact.getContactType().equalsIgnoreCase("WEB"))
                contact.setPriority(3);
            if (contact.getContactType().equalsIgnoreCase("EMAIL"))
                contact.setPriority(4);
        }

        // Sorting is stable, so the list [EMAIL, another type, TELEPHONE] becomes [another type,
        // TELEPHONE, EMAIL], and contacts of the same type keep their received order.
        Collections.sort(contacts, (lhs, rhs) -> lhs.getPriority() - rhs.getPriority());
        return contacts;
    }

    /**
     * Returns true as soon as one contact carries the priority; the priorities it checks are the
     * ones sortContacts assigns.
     */
    Boolean findContactByPriority(List<Contact> contacts, int priority) {
        for (Contact contact : contacts) {
            if (contact.getPriority() == priority) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both tab loads are skipped when offline, leaving the tabs with whatever they showed before.
     */
    private void loadTabsContentFromAPI() {
        if (NetworkUtil.isOnline()) {
            loadInsertionsFromApi();
            loadRelatedChannelsFromApi();
        }
    }

    /**
     * Uses channelId from the extras, so it can run from onResume before the channel detail has
     * arrived; errors other than a precondition failure are only printed.
     */
    private void loadInsertionsFromApi() {
        cd().add(channelManager.getChannelInsertions(channelId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::OnInsertionsSuccess, throwable -> {
                    System.out.println("insertions error");
                    throwable.printStackTrace();
                    if (throwable instanceof AppManager.PreconFailedException) {
                        ApiErrorUtils.showPreconFailedExceptionDialog(ChannelDetailActivity.this);
                    }
                }));
    }

    /**
     * Shows the news list at full height inside the scroll view and opens InsertionActivity for
     * the tapped item.
     */
    private void OnInsertionsSuccess(List<Insertion> insertions) {
        insertionAdapter = new InsertionNewsAdapter(this, insertions);
        insertionsList.setAdapter(insertionAdapter);

        HelperListViewInScrollView.setListViewHeightBasedOnChildren(insertionsList);

        // This is called to handle the list item click
        insertionsList.setOnItemClickListener((parent, itemView, position, id) -> {
            Intent insertionActivity = new Intent(this, InsertionActivity.class);
            // Both ids are sent as strings, and the channel id is taken from the tapped
            // insertion's own channel.
            insertionActivity.putExtra("com.dalteria.insertion.id", String.valueOf(insertions.get(position).getId()));
            insertionActivity.putExtra("com.dalteria.channel.id", String.valueOf(insertions.get(position).getChannel().getId()));
            // The whole list is put in the singleton before the next activity starts, so that
            // activity can read it there.
            SingletonInsertionDetailClass mySingleton = SingletonInsertionDetailClass.getInstance();
            mySingleton.setData(insertions);

            startActivity(insertionActivity);
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        });
    }

    /**
     * Errors are handled as in loadInsertionsFromApi: a precondition failure shows the shared
     * dialog and anything else is only printed.
     */
    private void loadRelatedChannelsFromApi() {
        cd().add(channelManager.getRelatedChannels(channelId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::OnRelatedChannelsSuccess, throwable -> {
                    System.out.println("channel detail error");
                    throwable.printStackTrace();
                    if (throwable instanceof AppManager.PreconFailedException) {
                        ApiErrorUtils.showPreconFailedExceptionDialog(ChannelDetailActivity.this);
                    }
                }));
    }

    /**
     * A null or empty linked list shows the "no related channels" text instead of the list.
     */
    private void OnRelatedChannelsSuccess(ChannelLinked channelLinked) {
        List<Channel> channels = channelLinked.getLinkedChannels();
        if (channels != null && channels.size() > 0) {
            relatedChannelAdapter = new RelatedChannelsAdapter(this, channels);
            relatedChannelList.setAdapter(relatedChannelAdapter);

            HelperListViewInScrollView.setListViewHeightBasedOnChildren(relatedChannelList);

            // This is called to handle the list item click
            relatedChannelList.setOnItemClickListener((parent, itemView, position, id) -> {
                // A tapped related channel opens in a new instance of this activity, and this one
                // finishes so the stack does not grow with each step.
                Intent channelDetailActivity = new Intent(this, ChannelDetailActivity.class);
                channelDetailActivity.putExtra("com.dalteria.channel.id", String.valueOf(channels.get(position).getId()));
                startActivity(channelDetailActivity);
                finish();
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
            });
        } else {
            relatedChannelTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Logs the follow with the channel's name, which needs channel to be set, then subscribes
     * using channelId; success goes to onSubscribeChannel, while failures show the precondition
     * dialog or a server error toast.
     */
    private void channelSubscription() {
        AnalyticsUtils.logAnalyticsEvent(this,
                "channel",
                "activity",
                String.format("channelFollowName: %s", channel.getName()));

        cd().add(channelManager.subscribeChannel(channelId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSubscribeChannel, throwable -> {
                    System.out.println("channel subscribe error");
                    throwable.printStackTrace();

                    if (throwable instanceof AppManager.PreconFailedException) {
                        ApiErrorUtils.showPreconFailedExceptionDialog(this);
                    } else {
                        Toast.makeText(ChannelDetailActivity.this,
                                getString(R.string.server_error_message), Toast.LENGTH_LONG).show();
                    }
                }));
    }

    /**
     * @param identifier Object with value id when api is success
     */
    private void onSubscribeChannel(EntityIdentifier identifier) {
        // Stores the new subscription id on the channel so the settings screen receives it.
        channel.setSubscriptionId(identifier.getId());
        channel.setUserIsFollower(true);
        btnFollow.setImageResource(R.mipmap.following_btn);
        settings.setImageResource(R.mipmap.option_icon);
        settings.setVisibility(View.VISIBLE);
        // Removing the follow handler keeps a second tap from sending another subscribe request.
        btnFollow.setOnClickListener(null);
        settings.setOnClickListener(v -> {
            // Launch Channel Settings Activity
            Intent settingsActivity = new Intent(getApplicationContext(), ChannelSettingsActivity.class);

            settingsActivity.putExtra("com.dalteria.channel.id", String.valueOf(channel.getId()));
            if (channel.getSubscriptionId() != 0) {
                settingsActivity.putExtra("com.dalteria.subscription.channel.id", String.valueOf(channel.getSubscriptionId()));
            }

            startActivity(settingsActivity);
            overridePendingTransition(R.animator.pull_top_from_bottom, R.animator.push_out_to_bottom);
        });

        // Saves the subscription id against the channel id in shared preferences and passes the
        // channel id to OneSignalPushUtil.ChannelSubscription.
        SharedPreferenceUtil.updateChannelSubscriptionByChannelId(channel.getId(), identifier.getId());
        OneSignalPushUtil.ChannelSubscription(channel.getId());
    }



    // Share Dialog


    public void show_custom_chooser(String cryptedId) {
        // Builds a dialog anchored to the bottom of the screen that lists five share targets in a
        // horizontal list; each target opens its own app with a link made from base_url_share,
        // "channels/" and the encrypted id.
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.about_dialog);
        dialog.setCancelable(true);

        // Looks up the platform title divider by name; a platform without one has nothing to hide.
        int dividerId = dialog.getContext()
                .getResources()
                .getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(getResources().getColor(R.color.transparent));
        }
        HorizontalListView shareList = dialog.findViewById(R.id.listView1);
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");

        adapter = new ImageShareAdapter(this, R.layout.row, new ArrayList<>());
        // The order of this array fixes the position numbers used in the click switch below, from
        // 0 for the first icon to 4 for the last.
        final ImageItem[] imageItem = {
                new ImageItem(R.mipmap.facebook_share),
                new ImageItem(R.mipmap.twitter_share),
                new ImageItem(R.mipmap.google_share),
                new ImageItem(R.mipmap.whatsup_share),
                new ImageItem(R.mipmap.mail_share)
        };

        adapter.addAll(imageItem);
        shareList.setAdapter(adapter);
        ViewGroup.LayoutParams params = shareList.getLayoutParams();
        // The list is made as wide as its children need instead of filling the dialog.
        params.width = HelperListViewInScrollView.getListViewWidthBasedOnChildren(shareList);
        shareList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each case asks getPackageInfo whether the target app is installed; if not,
                // NameNotFoundException leads to ShowError naming the app instead of an intent
                // that could not be handled.
                PackageManager packageManager = getPackageManager();
                switch (position) {
                    case 0:
                        try {
                            packageManager.getPackageInfo("com.facebook.katana", PackageManager.GET_META_DATA);
                            Intent sendApp = new Intent();
                            sendApp.setAction(Intent.ACTION_SEND);
                            sendApp.putExtra(Intent.EXTRA_TEXT, getString(R.string.base_url_share) + "channels/" + cryptedId);
                            sendApp.setType("text/plain");
                            sendApp.setPackage("com.facebook.katana");
                            startActivity(sendApp);
                        } catch (PackageManager.NameNotFoundException e) {
                            ShowError(getString(R.string.share_error_title), "Faceobok " + getString(R.string.share_error_message));
                        }
                        break;
                    case 1:
                        try {
                            packageManager.getPackageInfo("com.twitter.android", PackageManager.GET_META_DATA);
                            // Positions 1 and 3 add the follow text and the channel name before
                            // the link, position 2 adds only the name, and position 0 sends only
                            // the link.
                            String TextTweet = getString(R.string.follow) + " " + channel.getName() + " " + getString(R.string.on);
                            String URL = getString(R.string.base_url_share) + "channels/" + cryptedId;
                            Intent sendApp = new Intent();
                            sendApp.setAction(Intent.ACTION_SEND);
                            sendApp.putExtra(Intent.EXTRA_TEXT, TextTweet + " " + URL);
                            sendApp.setType("text/plain");
                            sendApp.setClassName("com.twitter.android", "com.twitter.android.composer.ComposerActivity");
                            startActivity(sendApp);
                        } catch (PackageManager.NameNotFoundException e) {
                            ShowError(getString(R.string.share_error_title), "Twitter " + getString(R.string.share_error_message));
                        }

                        break;

                    case 2:
                        try {
                            packageManager.getPackageInfo("com.google.android.apps.plus", PackageManager.GET_META_DATA);
                            Intent sendApp = new Intent();
                            sendApp.setAction(Intent.ACTION_SEND);
                            sendApp.putExtra(Intent.EXTRA_TEXT, channel.getName() + " " + getString(R.string.base_url_share) + "channels/" + cryptedId);
                            sendApp.setType("text/plain");
                            sendApp.setPackage("com.google.android.apps.plus");
                            startActivity(sendApp);
                        } catch (PackageManager.NameNotFoundException e) {
                            ShowError(getString(R.string.share_error_title), "Google+ " + getString(R.string.share_error_message));
                        }
                        break;
                    case 3:
                        try {
                            packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                            Intent sendApp = new Intent();
                            sendApp.setAction(Intent.ACTION_SEND);
                            sendApp.putExtra(Intent.EXTRA_TEXT, getString(R.string.follow) + " " + channel.getName() + " " + getString(R.string.on) + " " + getString(R.string.base_url_share) + "channels/" + cryptedId);
                            sendApp.setType("text/plain");
                            sendApp.setPackage("com.whatsapp");
                            startActivity(sendApp);
                        } catch (PackageManager.NameNotFoundException e) {
                            ShowError(getString(R.string.share_error_title), "Whatsapp " + getString(R.string.share_error_message));
                        }

                        break;
                    case 4:

                        try {
                            packageManager.getPackageInfo("com.google.android.gm", PackageManager.GET_META_DATA);
                            // The mail body is built as HTML with the link, the channel name, both
                            // store links and a footer with the current year in the default
                            // locale.
                            String bodyText = "<!DOCTYPE html><html><body>" +
                                    "<p>" + "<a href=\""
                                    + getString(R.string.base_url_share) + "channels/" + cryptedId +
                                    " \"target=\"_blank\">" + ChannelDetailActivity.this.getString(R.string.share_email_title) + "</a> " + ChannelDetailActivity.this.getString(R.string.share_email_body_2) + " <b>" + channel.getName() + "</b></p><p>" + ChannelDetailActivity.this.getString(R.string.share_email_body) +
                                    " <a href=\"" + getString(R.string.ios_store) + "\"target=\"_blank\"> " + getString(R.string.share_email_link_ios) + "</a> " + getString(R.string.share_email_body_1) +
                                    " <a href=\"" + getString(R.string.android_store) + "\"target=\"_blank\">" + getString(R.string.share_email_link_android) + "</a>" +
                                    "</p>" +
                                    "<p>www.sharelink.example</p>" +
                                    "<p><font color=\"#ff7e00\">" +
                                    "&#169; Copyright " + Calendar.getInstance(Locale.getDefault()).get(Calendar.YEAR) + " " + getString(R.string.share_email_footer_title) + "<br>" +
                                    ChannelDetailActivity.this.getString(R.string.share_email_footer_body) +
                                    "</font>" +
                                    "</p>" +
                                    "</body></html>";

                            Intent sendApp = new Intent();
                            sendApp.setAction(Intent.ACTION_SEND);
                            sendApp.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.follow) + " " + channel.getName());
                            // Html.fromHtml turns the markup into styled text, so the mail app
                            // receives formatted text under the text/plain type.
                            sendApp.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bodyText));
                            sendApp.setType("text/plain");
                            sendApp.setPackage("com.google.android.gm");
                            startActivity(sendApp);
                        } catch (PackageManager.NameNotFoundException e) {
                            ShowError(ChannelDetailActivity.this.getString(R.string.share_error_title), "Gmail " + ChannelDetailActivity.this.getString(R.string.share_error_message));
                        }

                        break;
                    default:
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Provides empty Picasso callbacks; googleMapsInit overrides onSuccess to add the pin, while
     * onError stays empty.
     */
    private class ImagePinLoadedCallback implements Callback {

        @Override
        public void onSuccess() {
        }

        @Override
        public void onError() {
        }
    }

    /**
     * Shows a plain alert with the given title and message and one button that only dismisses it.
     */
    private void ShowError(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setTitle(title);

        builder.setPositiveButton(R.string.positive_alert_dialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Static, so it holds no implicit reference to the activity; both the cover and the profile
     * picture loads use it to hide the shared progress bar whether the load succeeds or fails.
     */
    private static class ImageLoadedCallback implements Callback {

        ProgressBar progressBar;

        ImageLoadedCallback(ProgressBar progBar) {
            progressBar = progBar;
        }

        @Override
        public void onSuccess() {
            hideProgressBar();
        }

        @Override
        public void onError() {
            hideProgressBar();
        }

        private void hideProgressBar() {
            // Null is allowed, in which case there is no progress bar to hide.
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * @param editTexts edit text list to check fill status
     * @return true if every edit text is filled
     */
    private boolean checkForm(List<EditText> editTexts) {
        // Stops at the first empty field; an empty list returns true, since no field needs
        // filling.
        for (EditText editText : editTexts) {
            if (editText.getText().length() == 0) {
                return false;
            }
        }

        return true;
    }
}
