/*
 * Lets the user pick a place by name and returns its coordinates. Each keystroke calls search,
 * which cancels the request still running, fetches autocomplete predictions on an IO thread, and
 * fills predictions and the adapter together. That keeps row N and predictions.get(N) in step. A
 * tapped row is resolved to coordinates on an IO thread, then returnLocation optionally saves it
 * as the default and finishes with RESULT_OK. Closing by the action bar icon or by back finishes
 * with RESULT_CANCELED.
 */
package com.dalteria.core.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalteria.CompositionRoot;
import com.dalteria.R;
import com.dalteria.core.configuration.BundleConstant;
import com.dalteria.core.dto.DalteriaLatLng;
import com.dalteria.core.dto.LatLng.DalteriaCoordinates;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.DeviceLanguage;
import com.dalteria.core.utils.NetworkUtil;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manual choice of a location: Places autocomplete as the user types (the same service and
 * "predictions" parsing as SearchCityActivity), then the picked place is turned into coordinates,
 * taken from the prediction when it carries them ("geometry.location.lat/lng") and otherwise
 * from the platform Geocoder. The result goes back to the
 * caller as "latitude", "longitude" and "address". Opened from the home banner (extra
 * "com.dalteria.from.home"), the place also becomes the default coordinates that the home feed
 * reads when no device location is known.
 */
public class SearchLocationActivity extends BaseActivity {

    private EditText placeInput;
    private ListView placeList;
    /**
     * Parallel to the adapter's rows. Both are refilled only in showPredictions, so a row position
     * indexes this list.
     */
    private final List<JSONObject> predictions = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * The autocomplete request still in flight, or null when none is running. search disposes it
     * before starting another.
     */
    private Disposable pendingSearch;
    private boolean fromHome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sc_search_location);
        actionbarCustomization();

        Bundle extras = getIntent().getExtras();
        // False when the extra is absent or there are no extras, in which case the chosen place is
        // only returned and not saved.
        fromHome = extras != null && extras.getBoolean(BundleConstant.FROM_HOME, false);

        placeInput = findViewById(R.id.sc_search_location_input);
        placeList = findViewById(R.id.sc_search_location_list);
        // Starts with an empty list, and rows show only the prediction descriptions.
        adapter = new ArrayAdapter<>(this, R.layout.row_sc_search_location,
                R.id.sc_search_location_row_text, new ArrayList<>());
        placeList.setAdapter(adapter);
        placeList.setOnItemClickListener((parent, view, position, id) -> {
            // Guards against a click on a row position with no matching prediction.
            if (position < predictions.size()) {
                onPlaceChosen(predictions.get(position));
            }
        });

        placeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString().trim());
            }
        });
    }

    /**
     * Starts an autocomplete request for the text; a newer keystroke cancels the older request, so
     * the list always matches the text in the box.
     */
    private void search(String text) {
        if (pendingSearch != null) {
            // Disposing drops the older answer, so a slow reply for "ro" cannot overwrite the list
            // for "rom".
            pendingSearch.dispose();
            pendingSearch = null;
        }
        // Clearing the box empties the list without any request.
        if (text.length() == 0) {
            showPredictions(new ArrayList<>());
            return;
        }
        // Offline, the previous predictions stay on screen, because showPredictions is not called.
        if (!NetworkUtil.isOnline()) {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            return;
        }
        // Download and parsing both run inside fromCallable on the IO thread. Any exception
        // reaches the error consumer, which only logs it, so the list stays as it was.
        pendingSearch = Single.fromCallable(() -> parsePredictions(downloadUrl(buildAutocompleteUrl(text))))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showPredictions, throwable -> {
                    System.out.println("places autocomplete error");
                    throwable.printStackTrace();
                });
        cd().add(pendingSearch);
    }

    private String buildAutocompleteUrl(String text) throws IOException {
        // The typed text is URL-encoded, so spaces and accented letters survive in the query
        // string.
        String parameters = "input=" + URLEncoder.encode(text, "utf8")
                + "&types=geocode"
                + "&sensor=false"
                + "&key=" + getString(R.string.google_places_key)
                + "&language=" + DeviceLanguage.getCurrentLanguage();
        // The base URL from resources gets "json?" and the parameters appended to it.
        return getString(R.string.google_place_url) + "json?" + parameters;
    }

    /**
     * Reads the "predictions" array of an autocomplete answer; an answer without it gives an
     * empty list.
     */
    static List<JSONObject> parsePredictions(String json) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        // A null or empty body gives an empty list before any JSON parsing, so it raises no
        // exception.
        if (json == null || json.length() == 0) {
            return result;
        }
        JSONArray array = new JSONObject(json).optJSONArray("predictions");
        if (array == null) {
            return result;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject prediction = array.optJSONObject(i);
            // Entries that are not objects, or whose description is missing or empty, are dropped.
            // For example, {"predictions":[{"description":"Main Street"},{"description":""}]}
            // yields one entry.
            if (prediction != null && prediction.optString("description", "").length() > 0) {
                result.add(prediction);
            }
        }
        return result;
    }

    private void showPredictions(List<JSONObject> newPredictions) {
        predictions.clear();
        predictions.addAll(newPredictions);
        List<String> descriptions = new ArrayList<>();
        for (JSONObject prediction : predictions) {
            descriptions.add(prediction.optString("description"));
        }
        // The old rows are removed before the new descriptions are added, so the adapter never
        // mixes results from two searches.
        adapter.clear();
        adapter.addAll(descriptions);
        adapter.notifyDataSetChanged();
    }

    /**
     * Resolves the place's coordinates off the main thread, then stores and returns them.
     */
    private void onPlaceChosen(JSONObject prediction) {
        // The description is both the text sent to the Geocoder and the address returned to the
        // caller.
        final String address = prediction.optString("description");
        // Resolution may hit the network through the Geocoder, so it runs on an IO thread. A
        // failure shows the not-found alert, and the screen stays open for another pick.
        cd().add(Single.fromCallable(() -> resolveCoordinates(prediction, address))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(latLng -> returnLocation(latLng, address), throwable -> {
                    System.out.println("location geocoding error");
                    throwable.printStackTrace();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.sc_search_location_title)
                            .setMessage(R.string.sc_search_location_not_found)
                            .setPositiveButton(R.string.positive_alert_dialog, (dialog, id) -> dialog.dismiss());
                    builder.create().show();
                }));
    }

    /**
     * Coordinates carried by the prediction win; otherwise the description is geocoded. Throws
     * when neither gives a point.
     */
    private DalteriaLatLng resolveCoordinates(JSONObject prediction, String address) throws IOException {
        DalteriaLatLng fromPrediction = coordinatesFromPrediction(prediction);
        if (fromPrediction != null) {
            return fromPrediction;
        }
        // On devices without a Geocoder backend, this lookup is skipped and the method falls
        // through to the throw.
        if (Geocoder.isPresent()) {
            // Asks for at most one match and uses its latitude and longitude.
            List<Address> addresses = new Geocoder(this).getFromLocationName(address, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address location = addresses.get(0);
                return new DalteriaLatLng(location.getLatitude(), location.getLongitude());
            }
        }
        // Reaching here means no point was found. The exception sends onPlaceChosen to its
        // not-found alert.
        throw new IOException("No coordinates for " + address);
    }

    static DalteriaLatLng coordinatesFromPrediction(JSONObject prediction) {
        JSONObject geometry = prediction.optJSONObject("geometry");
        JSONObject location = geometry != null ? geometry.optJSONObject("location") : null;
        // Both keys must be present, because optDouble gives NaN for a missing key and would
        // otherwise return a NaN coordinate.
        if (location != null && location.has("lat") && location.has("lng")) {
            return new DalteriaLatLng(location.optDouble("lat"), location.optDouble("lng"));
        }
        return null;
    }

    private void returnLocation(DalteriaLatLng latLng, String address) {
        if (fromHome) {
            // Only the home-banner flow saves the place as the default coordinates. Other callers
            // just receive the result.
            CompositionRoot.getDefaultCoordinatesStore(this)
                    .saveDefaultCoordinates(new DalteriaCoordinates(latLng, address));
        }
        Intent result = new Intent();
        // The coordinate fields are objects, unwrapped to primitive doubles for the intent extras.
        result.putExtra("latitude", latLng.latitude.doubleValue());
        result.putExtra("longitude", latLng.longitude.doubleValue());
        result.putExtra("address", address);
        // The result is set before finish() so that the caller receives it.
        setResult(RESULT_OK, result);
        finish();
        overridePendingTransition(R.animator.pull_bottom_from_top, R.animator.push_bottom_to_top);
    }

    /**
     * Reads the whole answer of a GET request; a failed request gives an empty string.
     */
    private String downloadUrl(String strUrl) throws IOException {
        StringBuilder sb = new StringBuilder();
        InputStream stream = null;
        HttpURLConnection connection = null;
        try {
            // A plain GET, since no method or headers are set. The whole body is read line by
            // line.
            connection = (HttpURLConnection) new URL(strUrl).openConnection();
            connection.connect();
            stream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line breaks, so the appended lines form one unbroken string,
                // which is enough for JSON parsing.
                sb.append(line);
            }
            reader.close();
        } finally {
            // Closing the stream and disconnecting are in finally, so they also happen when
            // reading throws.
            if (stream != null) {
                stream.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return sb.toString();
    }

    /**
     * Custom action bar with the screen title and a close icon, as in SearchCityActivity.
     */
    public void actionbarCustomization() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View customView = inflater.inflate(R.layout.custom_actionbar, null);

        TextView text = customView.findViewById(R.id.title_text);
        text.setText(R.string.sc_search_location_title);

        ImageView drawer = customView.findViewById(R.id.drawer);
        // The drawer icon of the shared layout is hidden. Only the close icon is offered.
        drawer.setVisibility(View.GONE);

        ImageView img = customView.findViewById(R.id.image);
        img.setImageResource(R.mipmap.close_icon);
        img.setVisibility(View.VISIBLE);
        img.setOnClickListener(v -> {
            // Closing through the icon reports a cancel, so the caller can tell it apart from a
            // chosen place.
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(R.animator.pull_bottom_from_top, R.animator.push_bottom_to_top);
        });

        // Without an action bar, the custom view is built but not shown, and back remains the only
        // way out.
        if (getActionBar() != null) {
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setCustomView(customView);
        }
    }

    @Override
    public void onBackPressed() {
        // Set before super, which finishes the activity, so the caller receives RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        overridePendingTransition(R.animator.pull_bottom_from_top, R.animator.push_bottom_to_top);
    }
}
