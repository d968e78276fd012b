package com.dalteria.core.apiRequests.googleDirections;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dalteria.core.apiRequests.googleDirections.callbacks.ParseGoogleDirResponseCallback;
import com.dalteria.core.utils.googleMaps.DirectionsJSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Turns a Directions JSON response into one blue polyline per route.
 */
public class ParseGoogleDirectionsResponseTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

    private String TAG = "DIRECTIONS";

    //to esnure we ony success/error listener just ounce as there can be several success
    private boolean listenerNotified = false;

    //context
    private Context _context;

    //Callback to notify listeners when parsing finish or error happens
    private ParseGoogleDirResponseCallback listener;

    //google Directions response
    private String googleResponse;


    @SuppressWarnings("WeakerAccess")
    public ParseGoogleDirectionsResponseTask(Context context, String googleResponse, ParseGoogleDirResponseCallback callback) {
        this._context = context;
        this.listener = callback;
        this.googleResponse = googleResponse;
    }//Close constructor//

    // parsing process
    @Override
    protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {

        JSONObject jObject;
        // Stays null when parsing throws, which onPostExecute reports as a failure.
        List<List<HashMap<String, String>>> routes = null;

        try {
            jObject = new JSONObject(googleResponse);

            DirectionsJSONParser parser = new DirectionsJSONParser();

            routes = parser.parse(jObject);
        } catch (Exception e) {
            // onPostExecute sees null and reports the failure on the main thread.
            e.printStackTrace();
        }

        return routes;
    }

    // Executed after the complete execution of doInBackground() method
    @Override
    protected void onPostExecute(List<List<HashMap<String, String>>> result) {

        if (result != null) {
            ArrayList<LatLng> points;
            PolylineOptions lineOptions = null;
            MarkerOptions markerOptions = new MarkerOptions();

            // Traversing through all the routes
            for (int i = 0; i < result.size(); i++) {
                points = new ArrayList<LatLng>();
                lineOptions = new PolylineOptions();

                // Fetching i-th route
                List<HashMap<String, String>> path = result.get(i);

                // Fetching all the points in i-th route
                for (int j = 0; j < path.size(); j++) {
                    HashMap<String, String> point = path.get(j);

                    // A point without "lat" or "lng" makes parseDouble throw on the main thread,
                    // since it is not caught here.
                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);

                    points.add(position);
                }

                // Adding all the points in the route to LineOptions
                lineOptions.addAll(points);
                lineOptions.width(5);
                lineOptions.color(Color.BLUE);

                // Success is sent per route, so listeners must handle zero, one or many calls.
                listener.OnParseGoogleDirResponseSuccess(lineOptions);
            }

            // An empty route list gives no success call, only this no-points notice.
            if (result.size() < 1) {
                listener.OnParseGoogleDirResponseNoPoints();
            }
        } else {
            notifyFailure();
        }
    }

    /**
     * Shares the once-only flag with notifyFailure, so whichever runs first suppresses the other.
     */
    private void notifyError(String msg) {
        if (listener != null && !listenerNotified) {
            this.listenerNotified = true;
            listener.OnParseGoogleDirResponseError(msg);
        }//If statement
    }//method notifyError

    private void notifyFailure() {
        if (listener != null && !listenerNotified) {
            this.listenerNotified = true;
            listener.OnParseGoogleDirResponseFailure();
        }//If statement
    }//method notifyFailure

}//Class ParseGoogleDirectionsResponseTask
