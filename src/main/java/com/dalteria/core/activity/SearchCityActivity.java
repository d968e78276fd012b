/*
 * City picker. When online, each edit of the search field starts a PlacesTask that builds an
 * autocomplete URL from string resources, the URL-encoded text, a cities-only filter and the
 * device language, then downloads the reply as one string. Back on the main thread, the reply's
 * "predictions" array is bound to the list through PlaceAdapter. Tapping a row geocodes its
 * description; if that yields a location, the activity returns RESULT_OK with "city", "latitude"
 * and "longitude" extras and finishes. A custom action bar view supplies a close icon that
 * finishes without a result.
 */
package com.dalteria.core.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.dalteria.R;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.DeviceLanguage;
import com.dalteria.core.utils.NetworkUtil;
import com.dalteria.core.utils.google_places.PlaceAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* search and auto complete list fetch logic */
public class SearchCityActivity extends BaseActivity {
	EditText etxtPlaces;
	ListView listViewPlaces;
	/**
	 * Holds only the most recently started task; each edit creates a new one and keeps no
	 * reference to earlier ones.
	 */
	PlacesTask placesTask;
	PlaceAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		actionbarCustomization();
		
		try {
			setContentView(R.layout.activity_search_city);
			initializeControls();
			handleTextChangeListener();
		} catch (Exception ex) {
			ex.toString();

		}

	}

	/* fetch controls */
	private void initializeControls() {
		try {
			etxtPlaces = findViewById(R.id.etxtPlaces);
			listViewPlaces = findViewById(R.id.listViewPlaces);
		} catch (Exception ex) {
			ex.toString();

		}
	}

	/* handle text change listner */
	private void handleTextChangeListener() {
		try {
			etxtPlaces.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// A request starts on every text change, including when the field is cleared;
					// offline, a toast appears on every edit instead.
					if (NetworkUtil.isOnline()) {
						placesTask = new PlacesTask();
						placesTask.execute(s.toString());
					} else {
						Toast.makeText(SearchCityActivity.this,
								getString(R.string.no_internet_connection),
								Toast.LENGTH_SHORT).show();
					}

				}

			});
		} catch (Exception ex) {

			ex.toString();

		}

	}

	
	/* parse and bind data to list */
	private void parseAndBindDataToListview(String strJson) {
		// A reply without a "predictions" array, or the empty string from a failed download, makes
		// the JSONObject calls throw, and the catch below leaves the list as it was. Each
		// successful reply builds a new adapter that replaces the previous rows.
		try {
			JSONObject jObj = new JSONObject(strJson);
			JSONArray jsonArray = jObj.getJSONArray("predictions");
			JSONObject[] objects = new JSONObject[jsonArray.length()];

			for (int i = 0; i < jsonArray.length(); i++) {
				objects[i] = jsonArray.getJSONObject(i);
			}
			adapter = new PlaceAdapter(this, R.layout.place_list_row, objects);
			listViewPlaces.setAdapter(adapter);

			listViewPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String cityName = "";
					JSONObject clickedObj = (JSONObject) parent
							.getItemAtPosition(position);
					/* get object clicked */
					LatLng latLng = null;

					try {
						cityName = (String) clickedObj.get("description");
						latLng = getLocationFromAddress(cityName);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// A place the geocoder cannot resolve leaves the search open.
					if (latLng == null) {
						return;
					}

					Intent result = new Intent();
					// Only the part before the first comma is returned as the city, e.g. "Paris,
					// France" gives "Paris", together with the geocoded coordinates.
					result.putExtra("city", getCityFromDescription(cityName));
					result.putExtra("latitude", latLng.latitude);
					result.putExtra("longitude", latLng.longitude);
					setResult(RESULT_OK, result);
					finish();
					overridePendingTransition(R.animator.pull_bottom_from_top,
							R.animator.push_bottom_to_top);

				}
			});

		} catch (Exception ex) {
			ex.toString();

		}

	}

	/*
	 * download google places and handle google api url and handle the read
	 */
	private class PlacesTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... place) {
			String data = "";
			String key = "key="
					+ getString(R.string.google_places_key);

			String input = "";

			try {
				// URLEncoder turns spaces into '+' and escapes reserved characters, so "new york"
				// is sent as "new+york". On an encoding failure the empty string is returned, and
				// the later parse falls into its catch.
				input = "input=" + URLEncoder.encode(place[0], "utf8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return data;
			}
			// place type to be searched
			String types = "types=(cities)";
			// Sensor disabled
			String sensor = "sensor=false";
			String language = "language=" + DeviceLanguage.getCurrentLanguage();
			// Building the parameters to the web service
			String parameters = input + "&" + types + "&" + sensor + "&" + key
					+ "&" + language;

			// Output format
			String output = "json";

			// Building the url to the web service
			String url = getString(R.string.google_place_url) + output
					+ "?" + parameters;
			try {

				data = downloadUrl(url);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			/* parse and bind data to the list */
			try {
				parseAndBindDataToListview(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/* get lat and lon through the passed address */
	public LatLng getLocationFromAddress(String strAddress) {

		Geocoder coder = new Geocoder(this);
		List<Address> address;
		LatLng latLng = null;
		try {
			// Asks for up to five matches but uses only the first. A null or empty list returns
			// null, and an IOException from the lookup also leaves null, which makes the row click
			// return early.
			address = coder.getFromLocationName(strAddress, 5);
			if (address == null || address.isEmpty()) {
				return null;
			}
			Address location = address.get(0);
			double lng = location.getLongitude();
			double lat = location.getLatitude();

			latLng = new LatLng(lat, lng);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return latLng;
	}

	/* get only the city from passed description */
	public String getCityFromDescription(String cityFullName) {
		// Null or empty input is returned unchanged; otherwise the text up to the first comma is
		// kept, and text with no comma is returned whole.
		String newString;
		/* Null or blank check */
		if (cityFullName == null || cityFullName.length() <= 0) {
			return cityFullName;
		}
		int index = cityFullName.indexOf(",");
		if (index != -1) {
			newString = cityFullName.substring(0, index);
		} else {
			newString = cityFullName;
		}
		return newString;
	}

	/**
	 * postconditions: retrieves data from passed url
	 */
	private String downloadUrl(String strUrl) throws IOException {
		// Any exception while opening or reading is logged and yields an empty string; only
		// closing the stream in finally can throw out of this method. Lines are joined without
		// separators, which the JSON parser accepts.
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(strUrl);

			// Creating an http connection to communication with url
			urlConnection = (HttpURLConnection) url.openConnection();

			// Connecting to url
			urlConnection.connect();

			// Reading data from url
			iStream = urlConnection.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(
					iStream));
			StringBuffer sb = new StringBuffer();
			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			data = sb.toString();
			br.close();
		} catch (Exception e) {
			Log.d("Ex while down url", e.toString());
		} finally {
			if (iStream != null) {
				iStream.close();
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return data;
	}
	

	/**
	 * Customizzazione del pulsnate del action bar ed titolo dellla action bar
	 * */
	public void actionbarCustomization() {

		LayoutInflater inflater = LayoutInflater.from(this);
        View customView = inflater.inflate(R.layout.custom_actionbar, null);
        
        TextView text = customView.findViewById(R.id.title_text);
        text.setText(R.string.insert_city);
        
        ImageView drawer = customView.findViewById(R.id.drawer);
        drawer.setVisibility(View.GONE);
        
        ImageView img = customView.findViewById(R.id.image);
        img.setImageResource(R.mipmap.close_icon);
        img.setVisibility(View.VISIBLE);
        img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SearchCityActivity.this.finish();
				overridePendingTransition(R.animator.pull_bottom_from_top, R.animator.push_bottom_to_top);
				
			}
		});
        
        // Passing only DISPLAY_SHOW_CUSTOM clears the other display flags, so the default title
        // and home items do not appear beside the custom view.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(customView);
		
	}

	@Override
	public void onBackPressed() {
		// Unlike the close icon, a back press also starts ProfileActivity after the default
		// handling, then finishes with the same pull/push animation.
		super.onBackPressed();
		Intent intent = new Intent(SearchCityActivity.this,ProfileActivity.class);
		startActivity(intent);
		overridePendingTransition(R.animator.pull_bottom_from_top, R.animator.push_bottom_to_top);
		finish();
	}


}
