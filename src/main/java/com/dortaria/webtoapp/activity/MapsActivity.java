/*
 * Runs a driver's trip map: it shows markers for the device, the driver status, the pick-up and
 * the drop-off, and it keeps asking a ride server what to do next. onCreate starts a background
 * thread that wakes on a timer and posts a check to the main-thread handler. That check calls
 * requestRoute, which builds a GET URL from requestMode and the marker positions and sends it
 * through a RouteTask. The task's handleResponse matches keywords in the reply to show dialogs,
 * draw the route or move markers. requestMode is the shared state that ties these together: dialog
 * buttons and replies set it, and the next poll sends it as px. Trip and online status are stored
 * in the "skill_pro_3" preferences, so a reopened map can resume a trip.
 */
package com.dortaria.webtoapp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ng.greenspek.phonetics.R;

/**
 * Receives Play services connection and fused location callbacks, map-ready and click callbacks.
 * The class's own marker-drag methods stay empty, because onMapReady registers a separate
 * anonymous drag listener on the map.
 */
public class MapsActivity extends FragmentActivity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        GoogleMap.OnMarkerDragListener, OnMapReadyCallback {

    /**
     * Starting pick-up, drop-off and device positions; loadTripPreferences and
     * updateCurrentLocation overwrite them. updatePickupMarker checks a reply longitude against
     * 151.0, which is the longitude of this starting myLocation.
     */
    LatLng destinationPoint = new LatLng(9.0747290, 7.5713660);//CAB DESTINATION.
    LatLng pickupPoint = new LatLng(9.0747480, 7.4713970);//PASSENGER PICKUP POINT
    LatLng myLocation = new LatLng(-34, 151);//MY CURRENT POSITION
    /**
     * Set only by updatePickupMarker from the server reply, so it stays null until a position
     * reply has been parsed.
     */
    LatLng driverLocation = null;//DRIVER'S LOCATIONS
    /**
     * First and last decoded points of the route that drawRoute last drew; pick-up and drop-off
     * markers are moved to them.
     */
    LatLng routeStart = null, routeEnd = null;
    String des1, des2;

    MarkerOptions markerOptionsA = new MarkerOptions(),
            markerOptionsB = new MarkerOptions(), markerOptionsC = new MarkerOptions();
    /**
     * Markers are never moved in place: each update removes one and adds a new one, so these
     * references must be reassigned after every replace.
     */
    Marker dropOffMarker = null, pickUpMarker = null , myMarker = null, statusMarker = null;
    InputStream responseStream = null;
    /**
     * dialogTitle and dialogMessage are inputs shared by showMessageDialog, showExitDialog and
     * showLocationSettingsDialog, which read them when they build the dialog. Set both just before
     * the call, and note that the message is parsed as HTML.
     */
    String loc1, loc2, dialogTitle = "", dialogMessage = "";
    Button leftButton = null, rightButton = null;
    Toolbar toolbar = null;
    /**
     * Prefix for all three server pages used here: the ROUTE_D poll, the TRIP_INFO_D trip summary
     * and the DRV_INFO_D driver info.
     */
    String baseUrl = "https://rides.example/";
    AlertDialog dialog = null;

    private GoogleMap map;
    private GoogleApiClient apiClient = null;
    private Location lastLocation = null;
    private Location lastFusedLocation = null;
    /**
     * Bearing of the last location fix that updateCurrentLocation used; the non-loadpoints request
     * sends it as br.
     */
    float bearing = 0.0f;
    /**
     * slowWarningShown decides between the two slow-network warnings: the first timed-out poll
     * gets a modal dialog and later ones get only a toast.
     */
    int gpsRequired = 0, slowWarningShown = 0;

    /**
     * drawRoute copies this into requestMode when resumeFlag is 1.
     */
    String savedState = "";
    /**
     * codex is read from the "codex" preference (default "Nothing") and sent as az on every server
     * URL, including the two WebView pages.
     */
    String lastMessage = "", codex = "";
    /**
     * Set to 1 by onMapReady when a saved trip is found and by drawRoute when the reply is not
     * valid route JSON; drawRoute clears it after a successful draw.
     */
    int resumeFlag = 0;
    LocationManager locationManager = null;

    Button tripButton = null;
    /**
     * Normal poll interval of 10 s. onMapReady and updatePickupMarker reset pollDelayMs to this
     * after it was raised to timeoutMs.
     */
    int defaultPollDelayMs = 10000;
    Double lastLongitude = null, lastLatitude = null;
    Marker gpsMarker = null;
    String tripState = "";
    int pickupSet = 0;
    /**
     * With value 1, drawRoute moves the pick-up and drop-off markers to the route ends and adds
     * statusMarker to the camera bounds. Only 1 is ever assigned.
     */
    int routeMode = 1;

    Polyline routePolyline = null;
    String readySuffix = "NG";
    /**
     * Set by showTripInfo and never cleared, so finishTripIfIdle shows the trip-end dialog at most
     * once per activity.
     */
    int tripEnded = 0;
    /**
     * Written to the "myStatus" preference by the lifecycle methods: "OFF" in onDestroy and "ON"
     * in the others.
     */
    String onlineStatus = "ON";
    int pollCount = 0;
    /**
     * cancelNotification removes the notification posted under this id.
     */
    int notificationId = 123456;
    String notificationTitle = "You have a trip", notificationText = "Tap to get more info and proceed";
    /**
     * Set after the first call dialog, so later CALL_ replies still play the alert but show no new
     * dialog for this activity.
     */
    int callShown = 0;
    String minutesAway = "";
    MediaPlayer alertPlayer = null;
    /**
     * 1 after a server reply or a dialog confirms duty. showDutyDialog uses it to choose between
     * asking for "onduty" and "offduty".
     */
    int onDuty = 0;
    /**
     * Marks a started trip: the driver-info OK button and the ON_A_TRIP and on-air replies turn
     * tripButton into END TRIP.
     */
    int tripStartedFlag = 0;
    AlertDialog processingDialog = null, spareDialog = null;
    /**
     * Bound to the main looper, so checks that the poll thread posts here run on the UI thread,
     * where requestRoute and the marker calls must run.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * pollDelayMs starts at 1000 ms, so the first check runs about a second after onCreate. After
     * each request is sent it becomes timeoutMs (25 s), which is how long a request may stay
     * pending before the next check cancels it.
     */
    int pollDelayMs = 1000, timeoutMs = 25000;
    Runnable pollRunnable = null;
    /**
     * 1 from the moment a RouteTask is started until its handleResponse runs. A poll check that
     * still finds 1 treats the previous request as too slow.
     */
    int routeRequestPending = 0;
    Thread pollThread = null;
    /**
     * Loop condition of the poll thread. The check posted to the handler reads it again, so
     * stopPolling also stops a check that is already queued.
     */
    boolean pollRunning = true;
    /**
     * Set by stopPolling. onResume sets pollRunning back to true when this is 1.
     */
    int resumedFlag = 0;
    /**
     * Last URL sent, plus the coordinate strings it was built from; requestRoute rebuilds all of
     * them on each call.
     */
    String requestUrl = "", requestMode = "", originLatText = "", originLngText = "",
            destinationLatText = "", destinationLngText = "", driverLatText = "", driverLngText = "";
    /**
     * Most recent request task, kept so the poll check and stopPolling can cancel it.
     */
    RouteTask routeTask = null;
    /**
     * Set only when the provider check finds location off. While location is on, the check
     * therefore runs again on every poll.
     */
    int gpsChecked = 0;


    /**
     * Builds the client at most once, with this activity as its connection and failure listener.
     * onCreate calls it, and onStart connects it afterwards.
     */
    private void buildApiClient() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build();
        }
    }

    private void updateCurrentLocation() {
        // Request code 1 matches the case in onRequestPermissionsResult, which calls this method
        // again once permission is granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
        } else {
            // Prefers the platform's last known fix from the best enabled provider and uses the
            // fused fix only when that is null. When both are null, myLocation and bearing keep
            // their old values, for example the starting (-34, 151).
            LocationManager lm = (LocationManager) getSystemService(
                    Context.LOCATION_SERVICE);
            String locationProvider = lm.getBestProvider(new Criteria(), true);
            lastLocation = lm.getLastKnownLocation(locationProvider);//APP
            // Both reads return cached fixes and start no new location request; live fixes arrive
            // through onLocationChanged.
            lastFusedLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);//GOOGLE
            if (lastLocation == null) {
                if (lastFusedLocation != null) {
                    bearing = lastFusedLocation.getBearing();
                    myLocation = new LatLng(lastFusedLocation.getLatitude(),
                            lastFusedLocation.getLongitude());
                }
            } else {
                bearing = lastLocation.getBearing();
                myLocation = new LatLng(lastLocation.getLatitude(),
                        lastLocation.getLongitude());
            }
            // Play services may connect before onMapReady has given the map.
            if (map != null) {
                map.setMyLocationEnabled(true);
            }
        }
    }

    //DECODES AN ENCODED POLYLINE INTO ITS POINTS
    private List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0;
        int length = encoded.length();
        int lat = 0;
        int lng = 0;
        while (index < length) {
            int shift = 0;
            int result = 0;
            int value;
            do {
                // Subtracting 63 maps the printable characters back to 0..63.
                value = encoded.charAt(index++) - 63;
                // Chunks arrive least significant first, so each one is shifted 5 bits further
                // left than the one before.
                result |= (value & 0x1F) << shift;
                shift += 5;
            } while (value >= 32);
            // The lowest bit holds the sign. An odd result is negative and is recovered as
            // ~(result >> 1): 3 gives -2 and 4 gives +2. The delta is added to the running
            // latitude.
            lat += (result & 0x1) != 0 ? ~(result >> 1) : result >> 1;

            shift = 0;
            result = 0;
            do {
                value = encoded.charAt(index++) - 63;
                result |= (value & 0x1F) << shift;
                shift += 5;
            } while (value >= 32);
            lng += (result & 0x1) != 0 ? ~(result >> 1) : result >> 1;

            // lat and lng are running sums of the deltas, so each point is absolute once it is
            // divided back by 1e5.
            points.add(new LatLng(lat / 100000.0, lng / 100000.0));
        }
        return points;
    }

    /**
     * Modal dialog built from dialogTitle and dialogMessage. Its only button ends the activity, so
     * every caller is choosing to close the map.
     */
    public void showExitDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom).create();
        dialog.setTitle(dialogTitle);
        dialog.setMessage(Html.fromHtml(dialogMessage));
        dialog.setCancelable(false);
        dialog.setButton("GOT IT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Same as showExitDialog, except the button first opens the system location settings and then
     * closes the map.
     */
    public void showLocationSettingsDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom).create();
        dialog.setTitle(dialogTitle);
        dialog.setMessage(Html.fromHtml(dialogMessage));
        dialog.setCancelable(false);
        dialog.setButton("GOT IT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent onGPS = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(onGPS);
                finish();
            }
        });
        dialog.show();
    }
    /**
     * Refreshes myLocation, replaces myMarker with a fixed green marker there (hue 120) and zooms
     * to level 16. It needs the map and myMarker from onMapReady.
     */
    public void BackImg(View view) {
        ////BACK IMAGE BUTTON
        updateCurrentLocation();//GET ME TO MY CURRENT LOCATION
        myMarker.remove();
        myMarker = map.addMarker(new MarkerOptions().draggable(false).position(myLocation)
                .title("Your are Here")
                .icon(BitmapDescriptorFactory.defaultMarker(120.0f)));
        myMarker.showInfoWindow();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 16.0f));
    }
    /**
     * Yes only sets requestMode to "mymapwrite" and sends nothing itself. The next poll sends that
     * mode, and handleResponse draws the returned route with routeMode 1. No leaves the mode
     * unchanged.
     */
    public void BackRoute(View view) {
        ////BACK FILLED IMAGE BUTTON TO RELOAD THE ROUTE
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        requestMode = "mymapwrite";
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setCancelable(false);
        builder.setMessage("This ONLY works if you have accepted a trip already, else it will route your last trip and EXIT. Want to Proceed?")
                .setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();
    }
    /**
     * Returns true only if there is an active network that reports itself connected; no active
     * network counts as offline.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Called from the posted poll check on the UI thread. It sends one request for the current
     * requestMode, or shows a toast if there is no network.
     */
    public void requestRoute() {
        /// READ CURRENT SITUATION AND MAKE A REQUEST
        //CHECK FOR GPS ONCE AND INFORM USER
        try {
            if (gpsChecked == 0) {
                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // With both GPS and network providers off, the settings dialog opens and the map
                // then closes.
                if (!gps_enabled && !network_enabled) {
                    gpsRequired = 1;
                    dialogTitle = "GPS Required!";
                    dialogMessage = "You MUST to enable <u>LOCATION</u> on your device to use this FEATURE. This map will be CLOSED.";
                    showLocationSettingsDialog();
                    gpsChecked = 1;
                }
            }
        } catch (Exception ex) {
        }

        try {
            //BUILD THE REQUEST URL
            Double originLat = pickUpMarker.getPosition().latitude;
            Double originLng = pickUpMarker.getPosition().longitude;
            Double destinationLat = dropOffMarker.getPosition().latitude;
            Double destinationLng = dropOffMarker.getPosition().longitude;
            Double myLat = myLocation.latitude;
            Double myLng = myLocation.longitude;

            originLatText = originLat.toString();
            originLngText = originLng.toString();
            destinationLatText = destinationLat.toString();
            destinationLngText = destinationLng.toString();
            driverLatText = myLat.toString();
            driverLngText = myLng.toString();

            // "loadpoints" sends the marker positions, with origin taken from pickUpMarker and
            // destination from dropOffMarker. Every other mode sends the device position and
            // bearing. px always carries requestMode.
            if (requestMode=="loadpoints") {
                // Example: with codex "Nothing" and the starting pick-up point, the URL contains
                // az=Nothing&origin=9.074748,7.471397&destination=... and ends with
                // &px=loadpoints.
                requestUrl = baseUrl+"ROUTE_D.php?az=" + codex + "&origin=" + originLatText + "," + originLngText + "&destination=" + destinationLatText + "," + destinationLngText + "&px="+requestMode;
            } else {
                // Every mode other than loadpoints reports the device: for example
                // latitude=...&lng=...&br=0.0&px=checkstatus.
                requestUrl = baseUrl+"ROUTE_D.php?az=" + codex + "&latitude=" + driverLatText + "&lng=" + driverLngText + "&br=" + bearing + "&px="+requestMode;
            }
        }
        catch(Exception ex) {
        }

        // With no network, nothing is sent and routeRequestPending keeps its value; the next poll
        // tries again.
        if (isNetworkAvailable()) {
            try {
                routeTask = new RouteTask();
                routeTask.execute(new String[]{requestUrl});
                // Set after execute, so a failure to start the task (handled in the catch) leaves
                // it 0.
                routeRequestPending = 1;
            }
            catch(Exception ex){
                handleError();
            }
        } else {
            Toast.makeText(getBaseContext(),"No internet connection found.", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Opens the driver-info WebView dialog; its OK button is what switches tripButton to END TRIP
     * for a started trip.
     */
    public void EndTrip(View view) {
        //SHOW DRIVERS INFO
        showDriverInfo();
    }
    /**
     * Opens the ON/OFF duty question; the answer takes effect only when the next poll sends it.
     */
    public void MissionKey(View view) {
        //START/END MISSION
        showDutyDialog();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Receives fused updates that onConnected requested. It replaces the orange "GPS!" marker (hue
     * 30) at each fix and stores the coordinates, but it does not change myLocation. Any failure
     * is shown in a message dialog.
     */
    @Override
    public void onLocationChanged(Location location) {
        ///THIS FUNCTION IS CALLED AS SOON AS THIS APP GPS SERVICE GETS YOUR LOCATION
        try {
            lastLatitude = location.getLatitude();
            lastLongitude = location.getLongitude();
            LatLng latLng = new LatLng(lastLatitude, lastLongitude);
            if (gpsMarker != null) {
                gpsMarker.remove();
            }
            gpsMarker = map.addMarker(new MarkerOptions().position(latLng)
                    .title("GPS!").icon(BitmapDescriptorFactory.defaultMarker(30.0f)));
        } catch (Exception ex) {
            dialogTitle = "ERROR";
            dialogMessage = "Error: "+ex;
            showMessageDialog();
        }
    }

    /**
     * Runs after onStart connects the client. updateCurrentLocation may only ask for permission. A
     * SecurityException from the update request, raised when permission is missing, is ignored,
     * and in that case no live fixes arrive.
     */
    @Override
    public void onConnected(Bundle bundle) {
        updateCurrentLocation();
        //LIVE FIXES GO TO onLocationChanged
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, LocationRequest.create(), this);
        } catch (SecurityException ex) {
        }
    }

    /**
     * A resolvable failure starts the resolution with request code 2, which onActivityResult
     * answers by reconnecting on RESULT_OK. If the resolution intent cannot be sent, the client
     * connects again at once. Unresolvable errors show the Play services error dialog.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, 2);
            } catch (IntentSender.SendIntentException e) {
                apiClient.connect();
            }
        } else {
            com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 1).show();
        }
    }

    /**
     * Runs once the map fragment has the map ready, which may happen after polling has already
     * started in onCreate. Until it runs, the markers and map are null.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        //PREPARE MY MAP
        map = googleMap;
        //Check if we were successful in obtaining the map.
        if (map != null) {

            try {
                //CHECK FOR CODEX+USER INFO
                SharedPreferences getmyuserinfo = getSharedPreferences("skill_pro_3", MODE_PRIVATE);
                codex = getmyuserinfo.getString("codex", "Nothing");
                tripState = getmyuserinfo.getString("tripx", "Not Available");
            } catch (Exception ex) {
            }

            //CHECK IF THERES CURRENT TRIP ON
            if (tripState.trim().equals("ONTRIP")) {
                loadTripPreferences();
                showDriverInfo();
                resumeFlag = 1;
            } else if (tripState.trim().equals("STARTTRIP")) {
                loadTripPreferences();
                showDriverInfo();
                resumeFlag = 1;
                tripStartedFlag = 1;
            }

            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            //DRAW DEFAULT LOCATION POINTS
            try {
                // Marker hues: blue (240) for the device, which is the only marker created
                // draggable; green (120) for the status marker, which starts at the drop-off
                // point; red (0) for drop-off; and 300 for pick-up.
                myMarker = map.addMarker(new MarkerOptions().draggable(true).position(myLocation)
                        .title("You")
                        .icon(BitmapDescriptorFactory.defaultMarker(240.0f)));
                statusMarker = map.addMarker(new MarkerOptions().draggable(false).position(destinationPoint)
                        .title("Not Ready")
                        .icon(BitmapDescriptorFactory.defaultMarker(120.0f)));
                dropOffMarker = map.addMarker(new MarkerOptions().draggable(false).position(destinationPoint)
                        .title("Drop Off")
                        .icon(BitmapDescriptorFactory.defaultMarker(0.0f)));
                pickUpMarker = map.addMarker(new MarkerOptions().draggable(false).position(pickupPoint)
                        .title("Pick Up")
                        .icon(BitmapDescriptorFactory.defaultMarker(300.0f)));
                pickUpMarker.showInfoWindow();
            } catch (Exception ex) {
            }

            try {
                // Applies the map style from a raw resource; if that fails, the default style
                // stays.
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json));
            } catch (Exception ex) {
            }
            try {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15f));
            } catch (Exception ex) {
            }
            // Resets the interval to 10 s, whatever the earlier 1000 ms or timeout value was.
            pollDelayMs = defaultPollDelayMs;
        }

        // A tap only recenters the camera on the tapped point and keeps the zoom.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        });

        // After a drag the camera follows the dropped marker; the start and move events do
        // nothing.
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {


            @Override
            public void onMarkerDragStart(Marker marker) {
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                map.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            }
        });
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    ////////BEGIN ROUTE TASK
    public class RouteTask extends AsyncTask {

        String url = "";

        /**
         * Sends a GET with 15 s connect and read timeouts and joins the body lines with no
         * separator, so lines "a" and "b" become "ab". Any exception, including a bad or empty
         * URL, gives an empty string.
         */
        protected String fetchUrl(String... params) {
            url = params[0];
            StringBuilder sb = new StringBuilder();
            String jsonResponse = "";
            HttpURLConnection conn = null;
            try {
                URL url = new URL(params[0]);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.connect();
                InputStreamReader in = new InputStreamReader(conn.getInputStream());
                BufferedReader reader = new BufferedReader(in);
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                in.close();
                jsonResponse = sb.toString();
            } catch (Exception e) {
                // Disconnecting also closes the stream that the reader was reading.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return jsonResponse;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The execute argument is a String array, so the cast recovers the URL.
            return fetchUrl((String[]) params);
        }

        /**
         * Dispatch order matters. Keywords NO DRIVER, DELAY, ENDTRIP, ZERO_RESULTS and REJECTED
         * are checked first, then the route and status modes, then keywords ON DUTY, OFF DUTY,
         * CALL_, CLIENT WAITING and ON_A_TRIP, then the remaining modes. A reply containing "ON
         * DUTY" while the mode is mymapwrite therefore goes to drawRoute. Each keyword test needs
         * index 1 or more in the trimmed reply, so a reply that begins with the keyword does not
         * match it.
         */
        protected void handleResponse(String jsonResponse) {
            routeRequestPending = 0;

            // Stores the mode that is current when the reply arrives. A dialog button may have
            // changed it since the request was sent.
            SharedPreferences mystates = getBaseContext().getSharedPreferences("skill_pro_3", MODE_PRIVATE);
            SharedPreferences.Editor getEditorx = mystates.edit();
            getEditorx.remove("getWherex");//EDIT  DATA
            getEditorx.putString("getWherex", requestMode);//EDIT  DATA
            getEditorx.apply();

            try {
                // Terminal replies show a closing dialog, clear the mode and stop polling.
                if (jsonResponse.trim().indexOf("NO DRIVER") >= 1) {
                    dialogTitle = "Sorry";
                    dialogMessage = "No Cabs are close to your pick up point.";
                    showExitDialog();
                    requestMode = "";
                    stopPolling();
                } else if (jsonResponse.trim().indexOf("DELAY") >= 1) {
                    dialogTitle = "Sorry";
                    dialogMessage = "You responded late to the CALL. The trip was CANCELLED.";
                    showExitDialog();
                    requestMode = "";
                    stopPolling();
                } else if (jsonResponse.trim().indexOf("ENDTRIP") >= 1) {
                    //THE TRIP FINISHED
                    finishTripIfIdle();
                    clearTripPreference();
                    requestMode = "endtrip";
                } else if (jsonResponse.trim().indexOf("ZERO_RESULTS") >= 1) {
                    dialogTitle = "Error!";
                    dialogMessage = "Invalid <b>Pick Up Point</b> or <b>Destination</b> ";
                    showMessageDialog();
                } else if (jsonResponse.trim().indexOf("REJECTED") >= 1) {
                    dialogTitle = "Trip Rejected!";
                    dialogMessage = "You rejected the Trip. You will be penalized for it.";
                    showExitDialog();
                    stopPolling();
                    requestMode = "";
                } else if (requestMode.equals("loadpointsxx")) {
                    drawRoute(jsonResponse);
                } else if (requestMode.equals("loadpoints")) {
                    drawRoute(jsonResponse);
                } else if (requestMode.equals("mymapwrite")) {
                    routeMode = 1;
                    drawRoute(jsonResponse);
                } else if (requestMode.equals("checkstatus")) {
                    //ALWAYS DUTY CHECK THE LAST THING WHEN MAP IS LOADED
                    dialogTitle = "Duty Status!";
                    dialogMessage = "Remember to Go <u>ON</u> duty to get called!<br>Also ensure that you have LOGGED into your <b>Driver Account</b>";
                    showMessageDialog();
                    requestMode = "";
                } else if (jsonResponse.trim().indexOf("ON DUTY") >= 1) {
                    dialogTitle = "ON";
                    dialogMessage = "You are now <u>ON DUTY</u>";
                    showMessageDialog();
                    requestMode = "";
                    onDuty = 1;
                } else if (jsonResponse.trim().indexOf("OFF DUTY") >= 1) {
                    dialogTitle = "OFF";
                    dialogMessage = "You are now <u>OFF DUTY</u>";
                    requestMode = "";
                    onDuty = 0;
                    // Going off duty closes the map, stops polling and marks the saved trip as
                    // ended.
                    showExitDialog();
                    stopPolling();
                    clearTripPreference();
                } else if (jsonResponse.trim().indexOf("CALL_") >= 1) {
                    //FOR REQUESTS ONLY
                    onDuty = 1;
                    if (requestMode.equals("mymapwrite")) {
                        drawRoute(jsonResponse);
                    } else {
                        // showTripCallDialog plays the alert and switches the mode to mymapwrite,
                        // so the next poll asks for the route.
                        showTripCallDialog(jsonResponse);
                    }
                } else if (jsonResponse.trim().indexOf("CLIENT WAITING") >= 1) {
                    //FOR REQUESTS ONLY
                    dialogTitle = "Now Move";
                    dialogMessage = "The client is waiting for you.";
                    showMessageDialog();
                    requestMode="";
                    onDuty = 1;
                    // The mode ends as "mymapwrite", so the next poll asks for the route.
                    requestMode="mymapwrite";//DO ROUTE WITHOUT CHEKING ANYTHING ELSE
                } else if (jsonResponse.trim().indexOf("ON_A_TRIP") >= 1) {
                    //FOR REQUESTS ONLY
                    dialogTitle = "Success";
                    dialogMessage = "Your trip has started.";
                    showMessageDialog();
                    requestMode="";
                    tripStartedFlag = 1;
                    tripButton.setText("END TRIP");
                    tripButton.setBackgroundColor(Color.parseColor("#cf1216"));
                    tripButton.setTextColor(Color.parseColor("#FFFFFF"));
                    // Saves STARTTRIP so that reopening the map resumes in the started-trip state.
                    saveStartTrip();
                    if (processingDialog != null) {
                        if (processingDialog.isShowing()) {
                            processingDialog.dismiss();
                        }
                    }

                } else if (requestMode.equals("")) {
                    //GO FOR NORMAL CHECK FOR ONE WITHOUT EXTRA REQUESTS
                    updatePickupMarker(jsonResponse);
                } else if (requestMode.equals("endtrip")) {
                    // Keeps "endtrip", so later replies land here and are not read as positions.
                    requestMode = "endtrip";
                } else {
                    // Commands such as accept, reject, onduty and offduty whose reply has none of
                    // the keywords are also read as position reports.
                    updatePickupMarker(jsonResponse);
                }
            } catch (Exception ex) {
                //DO NOTHING
            }
        }

        // when doInBackground is done
        @Override
        protected void onPostExecute(Object paramObject) {
            handleResponse((String) paramObject);
        }
    }

    ////////END ROUTE TASK
    public void drawRoute(String jsonResponse) {
        SharedPreferences mystates = getBaseContext().getSharedPreferences("skill_pro_3", MODE_PRIVATE);
        SharedPreferences.Editor getEditorx = mystates.edit();
        getEditorx.remove("mylines");//EDIT  DATA
        getEditorx.putString("mylines", jsonResponse);//EDIT  DATA
        getEditorx.apply();

        try {
            JSONObject jObject = new JSONObject(jsonResponse);
            JSONArray jRoutes = jObject.getJSONArray("routes");
            JSONObject jRoute = jRoutes.getJSONObject(0);
            JSONObject jOverviewPoly = jRoute.getJSONObject("overview_polyline");
            String encodedPoly = jOverviewPoly.getString("points");
            List<LatLng> points = decodePolyline(encodedPoly);
            routeStart = points.get(0);
            routeEnd = points.get(points.size() - 1);
            PolylineOptions polylinePoints = new PolylineOptions().addAll(points).width(8.0f).color(Color.parseColor("#333333")).geodesic(true);
            if (routePolyline != null) {
                routePolyline.remove();//TAKE THE OLD ROUTE OFF
            }
            routePolyline = map.addPolyline(polylinePoints);

            // A successful draw ends the resume state and restores savedState as the mode.
            if (resumeFlag == 1) {
                requestMode = savedState;
                resumeFlag = 0;
            }

            // Moves the pick-up and drop-off markers to the ends of the drawn route and fits the
            // camera to them and statusMarker, with 140 px padding.
            if (routeMode == 1) {
                try {
                    dropOffMarker.remove();
                    dropOffMarker = map.addMarker(new MarkerOptions().draggable(false).position(routeEnd)
                            .title("Drop Off")
                            .icon(BitmapDescriptorFactory.defaultMarker(0.0f)));
                    pickUpMarker.remove();
                    pickUpMarker = map.addMarker( new MarkerOptions().draggable(false).position(routeStart)
                            .title("Pick Up")
                            .icon(BitmapDescriptorFactory.defaultMarker(300.0f)));
                } catch (Exception ex) {
                }
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                boundsBuilder.include(statusMarker.getPosition());//OWN POSITION
                boundsBuilder.include(dropOffMarker.getPosition());
                boundsBuilder.include(pickUpMarker.getPosition());
                LatLngBounds bounds = boundsBuilder.build();
                pickUpMarker.showInfoWindow();
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 140));
                // A first load of the trip points is followed by a status check on the next poll;
                // any other draw clears the mode.
                if (requestMode == "loadpoints") {
                    requestMode = "checkstatus";
                } else {
                    requestMode = "";
                }
            } else {
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                boundsBuilder.include(dropOffMarker.getPosition());
                boundsBuilder.include(pickUpMarker.getPosition());
                LatLngBounds bounds = boundsBuilder.build();
                pickUpMarker.showInfoWindow();
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 140));
                if (requestMode == "loadpoints") {
                    requestMode = "checkstatus";
                } else {
                    requestMode = "";
                }
            }
        } catch (JSONException ex) {
            // A reply that is not route JSON leaves the old polyline and the mode as they were and
            // sets resumeFlag.
            resumeFlag = 1;
        }
        try {
            // Shows the processing dialog only when a route exists but is hidden; otherwise an
            // open processing dialog is dismissed.
            if (routePolyline != null && !routePolyline.isVisible()) {
                showProcessingDialog();
            } else if (processingDialog != null && processingDialog.isShowing()) {
                processingDialog.dismiss();
            }
        } catch (Exception ex) {
            dialogTitle = "ERROR";
            dialogMessage = "Error: "+ex;
            showMessageDialog();
        }

    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    /**
     * Parses a position reply of the form lat,lng&bearing*flag+... For example, "9.07,7.47&90*ON+"
     * gives driver (9.07, 7.47), bearing 90 and flag "ON". The flag and the position are parsed in
     * separate try blocks, so a reply without "+" still moves the markers.
     */
    public void updatePickupMarker(String jsonResponse) {
        //SET OTHER DEFAULT THIGS WHEN WE KNOW GPS IS OK
        pollDelayMs = defaultPollDelayMs;

        try {
            //CHECK ON_AIR STATUS TO KNOW IF WE ARE ESTABELISHG CONNECTION OK
            String onAir = jsonResponse.substring(jsonResponse.trim().indexOf("*") + 1, jsonResponse.trim().indexOf("+"));
            // An "ON" flag means the trip is running: the button shows END TRIP and both trip and
            // duty flags are set.
            if (onAir.trim().equals("ON")) {
                //ENABLED
                tripButton.setText("END TRIP");
                tripButton.setBackgroundColor(Color.parseColor("#cf1216"));
                tripButton.setTextColor(Color.parseColor("#FFFFFF"));
                tripStartedFlag = 1;
                onDuty = 1;
            }
        } catch (Exception ex) {
            //DONT CRASH
        }

        try {
            String reply = jsonResponse.trim();
            String latText = reply.substring(0, reply.trim().indexOf(","));
            String lngText = reply.substring(reply.trim().indexOf(",") + 1, reply.trim().indexOf("&"));
            String bearingText = reply.substring(reply.trim().indexOf("&") + 1, reply.trim().indexOf("*"));

            //PROCESS TO DOUBLES FOR LAT-LNG
            Double newLat = Double.parseDouble(latText);
            Double newLng = Double.parseDouble(lngText);
            Float newBearing = Float.parseFloat(bearingText);

            //ADD DRIVER AS SPECIAL MARKER
            driverLocation = new LatLng(newLat, newLng);

            //LET'S INFORM THE DRIVER, IS HE/SHE READY?
            if (newLng == 151.0){
                //ERROR
                readySuffix = " (Error!)";
            }else {
                //All Good
                readySuffix = " (Ready)";
            }
            // Redraws the green status marker at the reported position, rotated to the reported
            // bearing.
            statusMarker.remove();
            statusMarker = map.addMarker( new MarkerOptions().draggable(false).position(driverLocation)
                    .title("Not Ready"+readySuffix)
                    .icon(BitmapDescriptorFactory.defaultMarker(120.0f)));
            statusMarker.setRotation(newBearing);
            statusMarker.showInfoWindow();

            // Replaces myMarker at the refreshed device position. showMyLocationMarker then
            // replaces statusMarker again at myLocation and zooms there.
            myMarker.remove();
            updateCurrentLocation();//STILL GET ME MY CURRENT LOCATION
            myMarker = map.addMarker(new MarkerOptions().draggable(false).position(myLocation)
                    .title("You"+readySuffix)
                    .icon(BitmapDescriptorFactory.defaultMarker(240.0f)));
            myMarker.setFlat(false);
            showMyLocationMarker();
        } catch (Exception ex) {
            //DO NOTHING JUST IN CASE WE HAVE ERROR DATA.
        }
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
    }

    /**
     * Reads the minutes between the first "*" and the first "&"; for "ab CALL_*7&z" that is "7".
     * If either separator is missing the substring throws, and "unknown" is used.
     */
    public void showTripCallDialog(String jsonResponse) {
        try {
            String reply = jsonResponse.trim();
            //FAILS WHEN THE "*" SEPARATOR IS MISSING
            reply.substring(0, reply.trim().indexOf("*"));
            minutesAway = reply.substring(reply.trim().indexOf("*") + 1, reply.trim().indexOf("&"));
        } catch (Exception ex) {
            //DONT WORRY, JUST SAY UNKNOWN
            minutesAway = "unknown";
        }


        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The buttons only set the mode and silence the alert; the next poll sends
                // "accept" or "reject". The server's later reply decides what happens next.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        requestMode = "accept";
                        //STOP THE ALERT WHEN THE DRIVER ACCEPTS
                        stopAlert();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        stopAlert();
                        requestMode = "reject";
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setCancelable(false);
        builder.setMessage("You have a CALL for a TRIP (" + minutesAway + " minutes away)")
                .setPositiveButton("Accept", dialogClickListener)
                .setNegativeButton("Reject", dialogClickListener);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.CENTER);
        // Only the first call shows the dialog, but the alert sound and the switch to "mymapwrite"
        // happen on every call.
        if (callShown == 0) {
            dialog.show();
        }
        callShown = 1;
        notificationTitle = "You have a trip";
        notificationText = "Tap to Accept or Reject";

        playAlert();
        requestMode = "mymapwrite";//REQUEST THE FIRST MAP DRAWING ONCE
    }

    /**
     * Rebuilds the pick-up and drop-off points from the Loc1, Loc2, Des1 and Des2 strings, which
     * must all be present and parse as doubles. For example, Loc1 "9.07" and Loc2 "7.47" give the
     * pick-up point (9.07, 7.47). On failure it shows a closing dialog and marks the trip ENDTRIP.
     * In every case the mode becomes "loadpoints", so the next poll sends both points.
     */
    public void loadTripPreferences() {
        try {
            SharedPreferences getmyuserinfo = getSharedPreferences("skill_pro_3", MODE_PRIVATE);
            loc1 = getmyuserinfo.getString("Loc1", "Not Available");
            loc2 = getmyuserinfo.getString("Loc2", "Not Available");
            des1 = getmyuserinfo.getString("Des1", "Not Available");
            des2 = getmyuserinfo.getString("Des2", "Not Available");
        } catch (Exception ex) {
        }

        if (!loc1.equals("Not Available") && !loc2.equals("Not Available") && !des1.equals("Not Available") && !des2.equals("Not Available")) {
            try {
                Double pickupLat = Double.parseDouble(loc1);
                Double pickupLng = Double.parseDouble(loc2);
                Double dropOffLat = Double.parseDouble(des1);
                Double dropOffLng = Double.parseDouble(des2);
                pickupPoint = new LatLng(pickupLat, pickupLng);
                destinationPoint = new LatLng(dropOffLat, dropOffLng);
                pickupSet = 1;
            } catch (Exception ex) {
                dialogTitle = "Oops!";
                dialogMessage = "Unable to LOAD key positions on the map. You MAY already be On a TRIP. Please Check the HOME menu.";
                pickupSet = 0;
                showExitDialog();
                clearTripPreference();
            }
        } else {
            pickupSet = 0;
            dialogTitle = "Oops!";
            dialogMessage = "Unable to LOAD key positions on the map. You MAY already be On a TRIP. Please Check the HOME menu.";
            showExitDialog();
            clearTripPreference();
        }
        requestMode = "loadpoints";
        zoomToBounds();
    }

    /**
     * Refreshes myLocation, moves the green status marker there and zooms to level 16. It does
     * nothing visible if the map or statusMarker is not there yet.
     */
    public void showMyLocationMarker() {
        //SIMPLY MOVE CAMERA TO MY CURRRT LOCATION
        try {
            updateCurrentLocation();//GET ME MY CURRENT LOCATION
            statusMarker.remove();
            statusMarker = map.addMarker( new MarkerOptions().draggable(false).position(myLocation)
                    .title("You Are here")
                    .icon(BitmapDescriptorFactory.defaultMarker(120.0f)));
            statusMarker.showInfoWindow();
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 16f));
        } catch (Exception ex) {
            //DONT CRASH
        }
    }

    /**
     * Fits the camera to the pick-up and drop-off markers with 140 px padding. If the markers or
     * the map are missing, nothing happens.
     */
    public void zoomToBounds() {
        try {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            boundsBuilder.include(dropOffMarker.getPosition());
            boundsBuilder.include(pickUpMarker.getPosition());
            LatLngBounds bounds = boundsBuilder.build();
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 140));
        } catch (Exception ex) {
            //DONT CRASH
        }
    }

    /**
     * Uses tripEnded to guard against a second end. Only the first ENDTRIP reply closes the
     * processing dialog and opens the trip summary.
     */
    public void finishTripIfIdle() {
        try {
            if (tripEnded == 0) {
                if (processingDialog != null) {
                    if (processingDialog.isShowing()) {
                        processingDialog.dismiss();
                    }
                }
                showTripInfo();
            }
        } catch (Exception ex) {
            //DONT CRASH
            dialogTitle = "ERROR";
            dialogMessage = "Error: "+ex;
            showMessageDialog();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void showTripInfo() {
        // Set first, so a later ENDTRIP reply skips this dialog.
        tripEnded = 1;

        //STOP POLLING
        stopPolling();

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        stopAlert();
                        finish();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setCancelable(false);
        WebView wv = new WebView(MapsActivity.this);
        // The summary page loads with JavaScript off. A load error swaps in a local asset page,
        // and links keep loading inside the same view.
        wv.getSettings().setJavaScriptEnabled(false);
        wv.loadUrl(baseUrl+"TRIP_INFO_D.php?az=" + codex);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                view.loadUrl("file:///android_asset/LOAD_DRIVER_ERROR.html");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        builder.setView(wv);
        // Close stops the looping alert and ends the activity; the dialog cannot be dismissed any
        // other way.
        builder.setPositiveButton("Close", dialogClickListener);
        AlertDialog dialog = builder.create();
        dialog.show();
        notificationTitle = "Trip Ended";
        notificationText = "This Trip has been terminated!";
        // Plays a looping alert that runs until stopAlert, which the Close button calls.
        playAlert();
    }

    /**
     * Yes stops polling before finishing, so no posted check runs afterwards. No just closes the
     * dialog.
     */
    public void confirmClose() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        stopPolling();
                        finish();//KILL THIS ACTIVITY
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setMessage("Close Map?")
                .setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }

    public void handleError() {
    }

    public void onPollingStopped() {
    }
    /**
     * Removes the notification under notificationId; stopAlert calls it every time the sound is
     * stopped.
     */
    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 comes from onConnectionFailed's resolution; only a successful result
        // reconnects the client.
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    apiClient.connect();
                }
                break;
        }
    }
    /**
     * Replaces the default back action, so leaving the map always needs the Yes answer.
     */
    @Override
    public void onBackPressed() {
        //BEFORE EXITING MAP, MAKE SURE DRIVER KNOWS.
        confirmClose();
    }
    @Override
    public void onClick(View v) {
        // Only tripButton registers this listener. It shows a tip, then puts the status marker at
        // the last position the server reported, driverLocation.
        switch (v.getId()) {
            case R.id.maptype:
                dialogTitle = "Tips!";
                dialogMessage = "Help Menu...";
                showMessageDialog();
                updateCurrentLocation();//GET ME TO MY CURRENT LOCATION
                statusMarker.remove();
                statusMarker = map.addMarker( new MarkerOptions().draggable(false).position(driverLocation)
                        .title("You Are here")
                        .icon(BitmapDescriptorFactory.defaultMarker(120.0f)));
                statusMarker.showInfoWindow();
                break;
        }
    }
    /**
     * Order of setup: layout, screen kept on, trip button, location check, polling, map request,
     * then the API client. Polling starts before the map is ready, and the client is built before
     * onStart connects it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        //KEEP THE SCREEN ON
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //STYLE THE MAIN TRIP BUTTON
        tripButton = findViewById(R.id.maptype);
        tripButton.setBackgroundColor(Color.parseColor("#CC0000"));
        tripButton.setTextColor(Color.parseColor("#FFFFFF"));
        tripButton.setText("Show Me");
        tripButton.setOnClickListener(this);

        //CHECK GPS STATUS
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // With location off, the settings dialog closes the map and polling never starts.
        if (!gps_enabled && !network_enabled)
        {
            gpsRequired = 1;
            dialogTitle = "GPS Required!";
            dialogMessage = "You need to enable <u>LOCATION</u> on your device to use this FEATURE. This map will be CLOSED.";
            showLocationSettingsDialog();
        }
        else {
            //IMMEDIATELY GET CONNECTION STATUS
            requestMode = "checkstatus";
            // The first check runs after the initial 1000 ms delay and asks the server for the
            // duty status.
            startPolling();
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        buildApiClient();
    }

    /**
     * Records the time under "mydelay" and the status "OFF", then stops polling so no posted check
     * touches the activity after it is destroyed.
     */
    @Override
    public void onDestroy() {
        stopAlert();
        try {
            onlineStatus = "OFF";
            long myTime = System.currentTimeMillis();//GET OFFLINE
            SharedPreferences mystates = getBaseContext().getSharedPreferences("skill_pro_3", MODE_PRIVATE);
            SharedPreferences.Editor getEditor = mystates.edit();


            getEditor.remove("mydelay");//EDIT  DATA
            getEditor.putLong("mydelay", myTime);//EDIT  DATA

            getEditor.remove("myStatus");//EDIT  DATA
            getEditor.putString("myStatus", onlineStatus);//EDIT  DATA
            getEditor.apply();

            stopPolling();
            finish();
        } catch (Exception ex) {
        }

        super.onDestroy();
    }
    /**
     * Silences any alert when the screen is left and keeps the stored status "ON".
     */
    @Override
    public void onPause() {
        //MAY KILL MEDIAPLAYER
        stopAlert();

        try {
            onlineStatus = "ON";
            SharedPreferences mystates = getBaseContext().getSharedPreferences("skill_pro_3", MODE_PRIVATE);
            SharedPreferences.Editor getEditor = mystates.edit();
            getEditor.remove("myStatus");//EDIT  DATA
            getEditor.putString("myStatus", onlineStatus);//EDIT  DATA
            getEditor.apply();

        } catch (Exception ex) {
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request code 1 comes from updateCurrentLocation. A grant retries the read; a denial, or
        // an empty result from a cancelled prompt, leads to the settings dialog, which closes the
        // map.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    updateCurrentLocation();
                } else {
                    gpsRequired = 1;
                    dialogTitle = "Permision Required!";
                    dialogMessage = "You need to ALLOW this app access your LOCATION so the map can function properly.";
                    showLocationSettingsDialog();
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        try {
            onlineStatus = "ON";
            SharedPreferences mystates = getBaseContext().getSharedPreferences("skill_pro_3", MODE_PRIVATE);
            SharedPreferences.Editor getEditor = mystates.edit();
            getEditor.remove("myStatus");//EDIT  DATA
            getEditor.putString("myStatus", onlineStatus);//EDIT  DATA
            getEditor.apply();

        } catch (Exception ex) {
        }

        try {
            // After stopPolling has run, the run flag is set back to true here.
            if (resumedFlag == 1) {
                pollRunning = true;
            }
        } catch (Exception ex) {
            //DONT CRASH
        }


        super.onResume();
    }
    @Override
    protected void onStart() {
        try {
            onlineStatus = "ON";
            SharedPreferences mystates = getBaseContext().getSharedPreferences("skill_pro_3", MODE_PRIVATE);
            SharedPreferences.Editor getEditor = mystates.edit();
            getEditor.remove("myStatus");//EDIT  DATA
            getEditor.putString("myStatus", onlineStatus);//EDIT  DATA
            getEditor.apply();

        } catch (Exception ex) {
        }


        try {
            // Connects the client each time the activity starts; onStop disconnects it, and the
            // fused update request is made again in onConnected.
            apiClient.connect();
        } catch (Exception ex) {
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            onlineStatus = "ON";
            SharedPreferences mystates = getBaseContext().getSharedPreferences("skill_pro_3", MODE_PRIVATE);
            SharedPreferences.Editor getEditor = mystates.edit();
            getEditor.remove("myStatus");//EDIT  DATA
            getEditor.putString("myStatus", onlineStatus);//EDIT  DATA
            getEditor.apply();

        } catch (Exception ex) {
        }


        try {
            apiClient.disconnect();
        } catch (Exception ex) {
        }
        super.onStop();
    }

    public void onSoundPrepared() {
    }

    /**
     * Releases any earlier player and creates a looping one from the raw sound. MediaPlayer.create
     * returns null on failure, and then nothing plays.
     */
    public void playAlert() {
        try {
            // A player still ringing from an earlier alert is released before it is replaced.
            if (alertPlayer != null) {
                alertPlayer.release();
            }
            alertPlayer = MediaPlayer.create(MapsActivity.this, R.raw.onesignal_default_sound);
            onSoundPrepared();
            if (alertPlayer != null) {
                alertPlayer.setLooping(true);
                alertPlayer.setVolume(100, 100);
                alertPlayer.start();
            }
        } catch (Exception ex) {
            //DONT CRASH
        }
    }

    /**
     * Cancels the notification first, then stops and releases the player if there is one. It runs
     * on pause, on destroy and from the dialog buttons.
     */
    public void stopAlert() {
        cancelNotification();//REMOVE PUSH NOTIFICATION ALSO
        try {
            if (alertPlayer != null) {
                alertPlayer.stop();
                alertPlayer.release();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sets tripx to ENDTRIP, so onMapReady's resume checks for ONTRIP and STARTTRIP no longer
     * match.
     */
    public void clearTripPreference() {
        try {
            SharedPreferences mystates = getSharedPreferences("skill_pro_3", MODE_PRIVATE);
            SharedPreferences.Editor getEditor = mystates.edit();
            getEditor.remove("tripx");//EDIT  DATA
            getEditor.putString("tripx", "ENDTRIP");//EDIT  DATA
            getEditor.apply();
        } catch (Exception ex) {
            dialogTitle = "ERROR";
            dialogMessage = "Error: "+ex;
            showMessageDialog();
        }
    }

    /**
     * The question depends on onDuty. Yes sets "onduty" or "offduty" for the next poll, and the
     * server's "ON DUTY" or "OFF DUTY" reply updates onDuty.
     */
    public void showDutyDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        if (onDuty == 0) {
                            requestMode = "onduty";
                        } else {
                            requestMode = "offduty";
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setCancelable(false);
        if (onDuty == 1) {
            builder.setMessage("You want to go OFF DUTY? Your current trip if any will be LOST!")
                    .setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener);
        } else {
            builder.setMessage("You want to go ON DUTY?")
                    .setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener);
        }
        AlertDialog dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.TOP);
        dialog.show();
    }

    /**
     * Overwrites dialogTitle and dialogMessage. The X button closes the dialog without any other
     * action, and the screen behind is not dimmed. drawRoute and the ON_A_TRIP reply dismiss it.
     */
    public void showProcessingDialog() {
        dialogTitle = "Processing";
        dialogMessage = "Please Wait...";
        processingDialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom).create();
        processingDialog.setTitle(dialogTitle);
        processingDialog.setMessage(Html.fromHtml(dialogMessage));
        processingDialog.setCancelable(false);
        processingDialog.setButton(" X ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        processingDialog.getWindow().setGravity(Gravity.CENTER);
        processingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        processingDialog.show();
    }

    /**
     * Saves STARTTRIP, so onMapReady resumes a started trip with tripStartedFlag set.
     */
    public void saveStartTrip() {
        SharedPreferences mystates = getBaseContext().getSharedPreferences("skill_pro_3", MODE_PRIVATE);
        SharedPreferences.Editor getEditor = mystates.edit();
        getEditor.remove("tripx");//EDIT  DATA
        getEditor.putString("tripx", "STARTTRIP");//EDIT  DATA
        getEditor.apply();
    }

    /**
     * Shows the driver page in a WebView with JavaScript off. tel: links open the dialer, and
     * other links stay in the view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void showDriverInfo() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        try {
                            if (tripStartedFlag == 1) {
                                tripButton.setText("END TRIP");
                                tripButton.setBackgroundColor(Color.parseColor("#cf1216"));
                                tripButton.setTextColor(Color.parseColor("#FFFFFF"));
                            }

                            // OK marks the driver on duty and locks the pick-up and drop-off
                            // markers; errors from missing markers are ignored.
                            onDuty = 1;
                            dropOffMarker.setDraggable(false);
                            pickUpMarker.setDraggable(false);
                        } catch (Exception ex) {
                        }
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setCancelable(false);
        WebView wv = new WebView(MapsActivity.this);
        wv.getSettings().setJavaScriptEnabled(false);
        wv.loadUrl(baseUrl+"DRV_INFO_D.php?az=" + codex);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                view.loadUrl("file:///android_asset/LOAD_DRIVER_ERROR.html");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("tel:")) {
                    Intent callintent = new Intent(Intent.ACTION_DIAL , Uri.parse(url));
                    MapsActivity.this.startActivity(callintent);
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });

        builder.setView(wv);
        builder.setPositiveButton("OK", dialogClickListener);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
    }

    /**
     * Each call starts a new thread that sleeps, then posts one check to the UI thread, until
     * pollRunning is false. Exceptions inside a cycle are swallowed, so the loop continues.
     */
    public void startPolling() {
        pollRunning = true;
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (pollRunning) {
                    try {
                        // pollDelayMs is read when each sleep starts, so a change takes effect
                        // only on the next cycle. pollRunning is checked at the top of the loop
                        // and again when the posted check runs.
                        Thread.sleep(pollDelayMs);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!pollRunning) {
                                    return;//STOPPED WHILE THIS CHECK WAS ON ITS WAY
                                }
                                // Example: a request goes out and the interval becomes 25 s. If no
                                // reply has cleared the pending flag by the next check, that check
                                // cancels the task, sends nothing and warns about a slow
                                // connection. The check after that sends a new request.
                                if (routeRequestPending == 0) {
                                    //NO REQUEST ALREADY GOING
                                    requestRoute();
                                    // After each request the interval becomes 25 s until
                                    // onMapReady or updatePickupMarker sets it back to 10 s.
                                    pollDelayMs = timeoutMs;
                                } else {
                                    //OUR PREVIOUS REQUEST IS STILL PENDING, CANCEL IT
                                    if (routeTask != null) {
                                        routeTask.cancel(true);
                                    }
                                    routeRequestPending = 0;

                                    if (slowWarningShown == 0) {
                                        dialogTitle = "Internet Issues!";
                                        dialogMessage = "Your internet connection seems very <u>SLOW</u>. This will seriously affect performance of this MAP. ";
                                        showMessageDialog();
                                        slowWarningShown = 1;
                                    } else {
                                        Toast.makeText(getBaseContext(), "Your internet connection seems very SLOW.", Toast.LENGTH_LONG).show();
                                    }

                                }
                            }
                        });

                    } catch (Exception ex) {
                    }
                }
            }
        });
        pollThread.start();
    }

    /**
     * Clears the mode and sets resumedFlag. The thread exits at its next loop test after its
     * current sleep, and a check already queued returns early.
     */
    public void stopPolling() {
        requestMode = "";
        resumedFlag = 1;//SO THAT NEXT TIME WE RESUME PLS REFRESH THE REQUEST
        try {
            routeRequestPending = 0;
            // 86400000 ms is 24 hours, so any later sleep that reads this value waits that long.
            pollDelayMs = 86400000;
            pollRunning = false;
            if (routeTask != null) {
                routeTask.cancel(true);
            }
            // A null token removes every pending post on this handler, including queued poll
            // checks.
            handler.removeCallbacksAndMessages(null);
            handler.removeCallbacks(pollRunnable);
            onPollingStopped();
            pollRunnable = null;
        } catch (Exception ex) {
            handleError();
        }
    }

    /**
     * Modal message built from dialogTitle and dialogMessage; OK only closes it and changes no
     * state.
     */
    public void showMessageDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom).create();
        dialog.setTitle(dialogTitle);
        dialog.setMessage(Html.fromHtml(dialogMessage));
        dialog.setCancelable(false);
        dialog.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }
}
