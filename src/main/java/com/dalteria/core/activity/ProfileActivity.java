/*
 * Shows the current user's cached profile in an editable form and sends changes to the server.
 * onCreate fills the fields from the profile stored in shared preferences. Every edit (typing, a
 * spinner touch, a picked city or picture) sets a per-field flag and calls enableSubmit, which
 * turns the action-bar save text white and clickable. Save validates both names, builds an
 * UpdateUserProfile from the current field values, and runs the UserManager request on the io
 * scheduler behind a progress dialog; the profile returned on success is written back to
 * preferences as JSON. A picked picture goes through BitmapWorkerTask, which crops, scales and
 * rotates it off the main thread, then shows it and keeps it as a Base64 PNG string for the next
 * save.
 */
package com.dalteria.core.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.CompositionRoot;
import com.dalteria.R;
import com.dalteria.core.configuration.Constant;
import com.dalteria.core.domain.AppManager;
import com.dalteria.core.domain.UserManager;
import com.dalteria.core.dto.userprofile.UpdateUserProfile;
import com.dalteria.core.dto.userprofile.UserProfile;
import com.dalteria.core.utils.AnalyticsUtils;
import com.dalteria.core.utils.ApiErrorUtils;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.NetworkUtil;
import com.dalteria.core.utils.NoDefaultSpinner;
import com.dalteria.core.utils.OneSignalPushUtil;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.SpinnerAdapter;
import com.dalteria.core.utils.StringUtils;
import com.dalteria.core.utils.circle_image_transformation.CropCircleTransformation;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ProfileActivity extends BaseActivity {
	/**
	 * REQUEST_GALLERY_PHOTO tags the storage permission request, while GALLERY_REQUEST and
	 * CHOOSE_CITY_REQUEST tag the two activity results that onActivityResult tells apart.
	 */
	private final int REQUEST_GALLERY_PHOTO = 1;
	private final static int GALLERY_REQUEST = 2;
	private final static int CHOOSE_CITY_REQUEST = 3;

	NoDefaultSpinner gender;
	NoDefaultSpinner birthYear;
	TextView usernameText;
	TextView emailText;
	TextView firstnameText;
	TextView lastnameText;
	TextView cityText;
	TextView yearText;
	TextView genderText;
	UserProfile userProfile;
	EditText username;
	EditText email;
	EditText firstname;
	EditText lastname;
	EditText city;
	String cityString;
	ImageView profilePicture;
	/**
	 * Base64 PNG of the cropped picked picture, set in onPostExecute; a non-empty value both
	 * counts as an edit and is sent as the new profile picture.
	 */
	private String base64UserPicture;
	ProgressDialog progressDialog;
	ObjectMapper objectMapper = new ObjectMapper();
	/**
	 * Filled only from the city search result; they stay 0.0 until a city is picked, yet every
	 * save sends them.
	 */
	Double latitude = 0.0;
	Double longitude = 0.0;
	/**
	 * Set by the listeners and never reset in this class, so after one change every later save
	 * click counts as an edit.
	 */
	private boolean firstnameChanged = false;
	private boolean lastnameChanged = false;
	private boolean cityChanged = false;
	private boolean yearChanged = false;
	private boolean genderChanged = false;

	TextView customActionBarTitle;
	TextView save;
	ImageView back;

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from the picker or the city search logs the screen
		// again.
		AnalyticsUtils.trackAnalyticsScreen(this, "EditProfile View");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Creates the save view that enableSubmit writes to, before any listener below can fire.
		actionbarCustomization();
		setContentView(R.layout.activity_profile);
		// The profile is dereferenced right away, so a profile must already be cached when this
		// screen opens.
		userProfile = SharedPreferenceUtil.GetCurrentUserProfile();
		profilePicture = findViewById(R.id.picture);
		usernameText = findViewById(R.id.usernametext);
		emailText = findViewById(R.id.emailtext);
		firstnameText = findViewById(R.id.firstnametext);
		lastnameText = findViewById(R.id.lastnametext);
		cityText = findViewById(R.id.citytext);
		yearText = findViewById(R.id.birthyeartext);
		genderText = findViewById(R.id.gendertext);
		username = findViewById(R.id.username);
		email = findViewById(R.id.email);
		// Social users get no username row, and a profile with a null email gets no email row.
		if(SharedPreferenceUtil.isSocialUser()) {
			findViewById(R.id.divisor7).setVisibility(View.GONE);
			usernameText.setVisibility(View.GONE);
			username.setVisibility(View.GONE);
		}
		if(userProfile.getEmail() == null) {
			findViewById(R.id.divisor8).setVisibility(View.GONE);
			emailText.setVisibility(View.GONE);
			email.setVisibility(View.GONE);
		}
		firstname = findViewById(R.id.firstname);
		lastname = findViewById(R.id.lastname);
		city = findViewById(R.id.city);

		profilePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request runs only when both storage permissions are missing; if either one
				// is granted, the picker opens directly.
				if ((ContextCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
					// The request code REQUEST_GALLERY_PHOTO lets onRequestPermissionsResult
					// reopen the picker after the grant.
					ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_GALLERY_PHOTO);
				} else {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					Intent pickImageIntent = Intent.createChooser(intent, "Choose a Picture");
					startActivityForResult(pickImageIntent, GALLERY_REQUEST);
				}
			}
		});
		
		
		// Loads the current remote picture cropped to a circle; both callbacks only log.
		Picasso.with(this)
		.load(userProfile.getProfilePictureUrl())
		.transform(new CropCircleTransformation())
		.into(profilePicture,
				new Callback() {
			@Override
			public void onSuccess() {
				Log.d("Debug","Picasso Success");
			}
			
			@Override
			public void onError() {
				Log.d("Debug","Picasso Errored");	
			}
		});

		// These fields are filled before their text watchers are attached, so loading the form
		// neither marks fields changed nor enables save.
		username.setText(userProfile.getUsername());
		email.setText(userProfile.getEmail());
		firstname.setText(userProfile.getFirstname());
		lastname.setText(userProfile.getLastname());
		city.setText(userProfile.getCity());

		// The picked city comes back through onActivityResult under CHOOSE_CITY_REQUEST, along
		// with its coordinates.
		city.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProfileActivity.this, SearchCityActivity.class);
				startActivityForResult(intent, CHOOSE_CITY_REQUEST);
				overridePendingTransition(R.animator.pull_top_from_bottom, R.animator.push_out_to_bottom);
			}
		});

		firstname.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any text change counts, even one that restores the original value.
				enableSubmit();
				firstnameChanged = true;
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		lastname.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				enableSubmit();
				lastnameChanged = true;
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		city.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				enableSubmit();
				cityChanged=true;
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Years run from the current year down to 1900, newest first, so index 0 is the current
		// year and there are (current year − 1900 + 1) entries.
		ArrayList<String> years = new ArrayList<String>();
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		for (int i = thisYear; i >= 1900; i--) {
			years.add(Integer.toString(i));
		}

		List<String> arraySpinner = Arrays.asList(getResources().getStringArray(R.array.sex_array));

		SpinnerAdapter adapterGender = new SpinnerAdapter(this, R.layout.item_spinner, arraySpinner);
		gender = findViewById(R.id.gender);
		adapterGender.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		gender.setAdapter(adapterGender);
		
		// getPosition gives -1 when the stored gender is not among the entries, and then no
		// selection is made.
		int spinnerPosition = adapterGender.getPosition(userProfile.getGender());
		if(spinnerPosition >= 0) {
			gender.setSelection(spinnerPosition);
		}
		
		// Marking on touch rather than on item selection keeps the setSelection call above from
		// counting as an edit; returning false lets the spinner still handle the touch and open.
		gender.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				enableSubmit();
				genderChanged = true;
				return false;
			}
		});


		SpinnerAdapter adapterBirthYear = new SpinnerAdapter(this, R.layout.item_spinner, years);
		birthYear = findViewById(R.id.birth_year);
		adapterBirthYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		birthYear.setAdapter(adapterBirthYear);
		
		// The stored birth year is matched by equality against the year strings; -1 leaves the
		// spinner unset.
		int spinnerIndex = adapterBirthYear.getPosition(userProfile.getBirthyear());
		if(spinnerIndex >= 0) {
			birthYear.setSelection(spinnerIndex);
		}

		birthYear.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				enableSubmit();
				yearChanged = true;
				return false;
			}
		});
	}

	/**
	 * Builds the custom action bar: a title, a back icon that finishes with a slide animation, and
	 * a save text that starts in the soft colour until enableSubmit runs.
	 */
	public void actionbarCustomization() {
		ActionBar bar;
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.custom_actionbar, null);
		customActionBarTitle = v.findViewById(R.id.title_text);
		customActionBarTitle.setTextColor(getResources().getColor(R.color.white));

		save = v.findViewById(R.id.text);
		save.setText(R.string.save);
		save.setClickable(false);
		save.setTextColor(getResources().getColor(R.color.soft_opaque));

		customActionBarTitle.setText(R.string.profile);

		back = v.findViewById(R.id.drawer);
		back.setImageResource(R.mipmap.back_icon);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
			}
		});

		save.setVisibility(View.VISIBLE);

		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// isInvalidName returns true when the name is NOT valid
				if(isInvalidName(firstname)) {
					Toast.makeText(getApplicationContext(), R.string.registration_error_firstname_message, Toast.LENGTH_SHORT).show();
					return;
				}

				if(isInvalidName(lastname)) {
					Toast.makeText(getApplicationContext(), R.string.registration_error_lastname_message, Toast.LENGTH_SHORT).show();
					return;
				}

				// With no flag set and no picked picture, the click does nothing and shows no
				// message.
				boolean edited = false;

				if(      firstnameChanged
						|| lastnameChanged
						|| cityChanged
						|| genderChanged
						|| yearChanged
						|| StringUtils.hasLength(base64UserPicture)) {
					edited = true;
				}

				if(edited) {
					// Offline, the request is not attempted and a generic error dialog appears
					// instead.
					if(NetworkUtil.isOnline()) {

						AnalyticsUtils.logAnalyticsEvent(ProfileActivity.this,"onboarding","","editProfile");

						// Every text field is sent as currently shown, not only the changed ones;
						// gender and birth year are sent only when a spinner item is selected.
						UpdateUserProfile updateUserProfile = new UpdateUserProfile();
						updateUserProfile.setFirstname(firstname.getText().toString());
						updateUserProfile.setLastname(lastname.getText().toString());
						updateUserProfile.setCity(city.getText().toString());
						if (gender.getSelectedItem() != null) {
							updateUserProfile.setGender(gender.getSelectedItem().toString());
						}
						if (birthYear.getSelectedItem() != null) {
							updateUserProfile.setBirthyear(birthYear.getSelectedItem().toString());
						}
						if (StringUtils.hasLength(base64UserPicture)) {
							updateUserProfile.setProfilePicture(base64UserPicture);
						}
						updateUserProfile.setLatitude(latitude);
						updateUserProfile.setLongitude(longitude);
						
						UserManager userManager = CompositionRoot.getUserManager(ProfileActivity.this);
						progressDialog = new ProgressDialog(ProfileActivity.this);
						progressDialog.setMessage(getString(R.string.change_progress));
						// doOnSubscribe shows the dialog when the request starts, and doFinally
						// dismisses it after success, error or disposal.
						final Single<UserProfile> editProfile = userManager.editProfile(updateUserProfile)
								.subscribeOn(Schedulers.io())
								.observeOn(AndroidSchedulers.mainThread())
								.doOnSubscribe(d -> progressDialog.show())
								.doFinally(progressDialog::dismiss);

						cd().add(editProfile
								.subscribe(ProfileActivity.this::OnUpdateUserProfile, error1 -> {
									System.out.println("updateProfile error");
									error1.printStackTrace();
									if (error1 instanceof AppManager.PreconFailedException) {
										ApiErrorUtils.showPreconFailedExceptionDialog(ProfileActivity.this);
									} else {
										Toast.makeText(ProfileActivity.this, getString(R.string.server_error_message), Toast.LENGTH_LONG).show();
									}
								})
						);
					}
					else {
						ShowServiceErrorDescription(getResources().getString(R.string.registration_error_title), getResources().getString(R.string.login_generic_error_message));
					}
				}
			}
		});

		bar = getActionBar();
		// DISPLAY_SHOW_CUSTOM alone shows only the custom view, without the default title or home
		// icon.
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(v);
	}

	/**
	 * The profile returned by the server becomes the cached profile;
	 * setUserProfileToSharedPreferences already stores the JSON and returns it, so the same value
	 * is stored again under the same key before the push subscription refresh and the success
	 * dialog.
	 */
	private void OnUpdateUserProfile(UserProfile userProfile) {
		addToSharedPreferencesByKey(Constant.CURRENT_USER_PROFILE, setUserProfileToSharedPreferences(userProfile));
		
 		OneSignalPushUtil.UserProfileSubscription();
 		
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ProfileActivity.this);
		dlgAlert.setMessage(getResources().getString(R.string.change_profile_success_message)).setTitle(getResources().getString(R.string.change_profile_success_title));
		dlgAlert.setPositiveButton(R.string.positive_alert_dialog, (dialog, which) -> dialog.dismiss());
		dlgAlert.create().show();
	}

	private boolean isInvalidName(EditText editText) {
		// Both checks use trimmed text: the pattern is tested first and a mismatch returns true,
		// otherwise the length bounds 2 to 32 decide. "Jo" passes; "J" fails on length;
		// "Ann-Marie" fails the pattern because '-' is not in the set; "José" passes since é lies
		// in U+00C0–U+017F.
		boolean badLength = (editText.getText().toString().trim().length() < 2 || editText.getText().toString().trim().length() > 32);
		return (!editText.getText().toString().trim().matches("[a-zA-Z\\u00C0-\\u017F]+") ? true : badLength);
	}

	/**
	 * Replaces the progressDialog field with a new dialog that is shown at once, the same field
	 * that dismissDialog reads.
	 */
	private void createProgressDialog(String text) {
		progressDialog = new ProgressDialog(ProfileActivity.this);
		progressDialog.setMessage(text);
		progressDialog.show();
	}

	private void dismissDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * A one-button dialog whose button only dismisses it.
	 */
	private void ShowServiceErrorDescription(String title, String description) {
		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
		// 2. Chain together various setter methods to set the dialog characteristics
		builder.setMessage(description).setTitle(title);
		builder.setPositiveButton(R.string.positive_alert_dialog, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		// 3. Get the AlertDialog from create()
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void addToSharedPreferencesByKey(String key, String value) {
		// Writes go to the "com.dalteria" preferences file, and commit() stores them synchronously
		// before returning.
		SharedPreferences sharedPreferences = getSharedPreferences(Constant.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Serializes with Jackson; on JsonProcessingException it prints the trace, writes nothing
	 * here, and returns "".
	 */
	private String setUserProfileToSharedPreferences(UserProfile userProfile) {
		String userProfileJSON = "";
		try {
			userProfileJSON = objectMapper.writeValueAsString(userProfile);
			addToSharedPreferencesByKey(Constant.CURRENT_USER_PROFILE, userProfileJSON);
		} catch (JsonProcessingException e1) {
			e1.printStackTrace();
		}
		return userProfileJSON;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled pickers and searches are ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == GALLERY_REQUEST && data != null) {
				Uri selectedImage = data.getData();
				// Decoding runs in the background, while save is enabled at once;
				// base64UserPicture is set only when the task finishes.
				loadBitmap(selectedImage, profilePicture);
				enableSubmit();
			}
			// City, latitude and longitude come from extras; a missing coordinate key reads as 0.0
			// under Bundle.getDouble's default. setText also fires the city watcher, which sets
			// the same flag.
			if (requestCode == CHOOSE_CITY_REQUEST && data.getExtras() != null) {
				cityString = data.getExtras().getString("city");
				latitude = data.getExtras().getDouble("latitude");
				longitude = data.getExtras().getDouble("longitude");
				city.setText(cityString);
				cityChanged = true;
				enableSubmit();
			}
		}
	}

	public void loadBitmap(Uri resId, ImageView imageView) {
		BitmapWorkerTask task = new BitmapWorkerTask(resId, imageView);
		// The single argument 0 is what doInBackground stores in index.
		task.execute(0);
	}

	/**
	 * A non-static inner class, so it can reach the activity's content resolver, profilePicture
	 * and base64UserPicture; the view is held weakly so the task does not keep it alive.
	 */
	class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private int index = 0;
		private Uri uriBitmap = null;

		public BitmapWorkerTask(Uri uriBitmap, ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.uriBitmap = uriBitmap;
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			index = params[0];
			return scaleImage(uriBitmap, imageViewReference.get());
		}

		private Bitmap scaleImage(Uri uri, ImageView view) {
			Bitmap bitmap = null;
			try {
				// The full-size image is decoded; on failure the trace is printed and null is
				// returned, and onPostExecute then does nothing.
				bitmap = MediaStore.Images.Media.getBitmap(
						getApplicationContext().getContentResolver(), uri);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (bitmap == null) {
				return null;
			}

			// Crop to a centered square
			int targetWidth = 0;
			int targetHeight = 0;
			int marginLeft = 0;
			int marginTop = 0;
			// Takes the largest centred square. A 4000×3000 image gives a 3000 square with
			// marginLeft 2000 − 1500 = 500; a 3000×4000 image gives marginTop 500.
			if (bitmap.getWidth() >= bitmap.getHeight()) {
				targetWidth = bitmap.getHeight();
				targetHeight = bitmap.getHeight();
				marginLeft = (bitmap.getWidth() / 2) - (bitmap.getHeight() / 2);
			} else {
				targetWidth = bitmap.getWidth();
				targetHeight = bitmap.getWidth();
				marginTop = (bitmap.getHeight() / 2) - (bitmap.getWidth() / 2);
			}

			float scaleWidth = 0;
			float scaleHeight = 0;
			float scaleVal = 0;

			int viewWidth = view.getWidth();
			int viewHeight = view.getHeight();
			// The smaller ratio fits the square inside the view: a 300×200 view and a 3000 square
			// give 0.1 and 0.0667, so 0.0667 is used and the result is 200×200.
			scaleWidth = (float) viewWidth / (float) targetWidth;
			scaleHeight = (float) viewHeight / (float) targetHeight;
			scaleVal = (scaleWidth <= scaleHeight) ? scaleWidth : scaleHeight;

			int imageAngle = getImageAngle(uri);
			Matrix mat = new Matrix();
			// The scale is uniform, so applying the rotation first does not change the output
			// size; createBitmap applies the matrix with filtering to the cropped region.
			mat.preScale(scaleVal, scaleVal);
			mat.preRotate(imageAngle);

			return Bitmap.createBitmap(bitmap, marginLeft, marginTop, targetWidth, targetHeight, mat, true);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (imageViewReference != null && bitmap != null) {
				// getImageUri stores the square bitmap as a new media store image so that Picasso
				// can load it circle-cropped; Picasso loads asynchronously, while setImageBitmap
				// shows the square bitmap at once.
				Uri uri = getImageUri(getApplicationContext(), bitmap);
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					Picasso.with(getApplicationContext())
					.load(uri)
					.transform(new CropCircleTransformation())
					.into(profilePicture);
					imageView.setImageBitmap(bitmap);
					// The encoded picture is the square, uncircled bitmap.
					base64UserPicture = BitMapToString(bitmap);
				}
			}
		}

	}

	/**
	 * Turns the EXIF orientation into degrees: 90, 180 or 270 for the three rotate tags, and 0 for
	 * every other value, a missing tag, or a read failure.
	 */
	private int getImageAngle(Uri uri) {
		ExifInterface exifReader = null;
		// Read from the picked content itself, which any provider serves.
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			exifReader = new ExifInterface(in);
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
		int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

		int rotationAngle = 0;
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
			rotationAngle = 90;
		else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
			rotationAngle = 180;
		else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
			rotationAngle = 270;

		return rotationAngle;
	}

	/**
	 * insertImage adds the bitmap to the device's media store with the title "Title" and returns
	 * its content URI as a string, which is parsed here.
	 */
	public Uri getImageUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}

	/**
	 * Takes the first column of the first row, keeps the text after the last ':' (so "image:42"
	 * becomes "42"), then looks up that _ID among external images to read its DATA path.
	 */
	public String getImagePath(Uri uri) {
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		cursor.moveToFirst();
		String document_id = cursor.getString(0);
		document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
		cursor.close();
		cursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Images.Media._ID + " = ? ",
				new String[]{document_id}, null);
		cursor.moveToFirst();
		// Reads the file path from the media store DATA column.
		String path = cursor.getString(cursor
				.getColumnIndex(MediaStore.Images.Media.DATA));
		cursor.close();
		return path;
	}

	/**
	 * Base64.DEFAULT wraps the output with line breaks; any exception other than OutOfMemoryError
	 * leaves the result null.
	 */
	private String BitMapToString(Bitmap bitmap) {
		ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
		byte[] b = byteArrayBitmapStream.toByteArray();
		String temp = null;
		try {
			System.gc();
			temp = Base64.encodeToString(b, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			// On OutOfMemoryError, the image is compressed and encoded again into a fresh stream.
			byteArrayBitmapStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 50, byteArrayBitmapStream);
			b = byteArrayBitmapStream.toByteArray();
			temp = Base64.encodeToString(b, Base64.DEFAULT);
			Log.d("EWN", "Out of memory error catched");
		}
		return temp;
	}

	/**
	 * Safe to call repeatedly; every edit path calls it.
	 */
	private void enableSubmit() {
		save.setTextColor(getResources().getColor(R.color.white));
		save.setClickable(true);
	}

	@Override
	public void onBackPressed() {
		// Ends with the same slide animation as the back icon.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the gallery permission request is handled; other codes fall through.
		switch (requestCode) {
		case REQUEST_GALLERY_PHOTO:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && allPermissionAreGranted(permissions, grantResults)) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				Intent pickImageIntent = Intent.createChooser(intent, "Choose a Picture");
				startActivityForResult(pickImageIntent, GALLERY_REQUEST);
			}
			break;
		}
	}
	
	/**
	 * Stops at the first denied entry and returns true when the array is empty; it indexes
	 * grantResults by position in permissions, so both arrays must be the same length.
	 */
	private boolean allPermissionAreGranted(String[] permissions, int[] grantResults) {
		boolean allPermissionAreGranted = true;
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				allPermissionAreGranted = false;
				break;
			}
		}
		return allPermissionAreGranted;
	}
}
