/*
 * Each test builds MapsActivity through ScreenTest, queues the reply the server will give, and
 * checks what the user would see: dialog text, marker titles and positions, the trip button,
 * stored preferences or the next started intent. Most tests launch held, so every poll() is
 * exactly one request and one handled reply, and requestMode is set by hand to pick the branch.
 * Dialog answers go through press() and layout buttons through click() with their text.
 */
package com.dortaria.webtoapp.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** One test for each job that the screen does. */
public class JobsTest extends ScreenTest {
    @Test
    public void opensAndFirstPollChecksDutyStatus() {
        // launch() leaves the poll thread running with its first tick after 1000 ms, so the reply
        // is queued before that request arrives.
        replies.add("{\"status\":\"OFF DUTY\"}");
        launch();
        assertEquals("Show Me", activity.tripButton.getText().toString());
        // Marker titles come in the order the markers were added, before any reply has renamed
        // them.
        assertEquals("You;Not Ready;Drop Off;Pick Up;", titles());
        assertEquals("[]", map.style.json.trim());
        assertEquals(activity.myLocation, map.cameraTarget);
        // A recorded request alone is not enough: routeRequestPending returning to 0 shows that
        // the reply was handled and its dialog posted.
        waitFor(() -> !requests.isEmpty() && activity.routeRequestPending == 0);
        assertTrue(requests.peek(), requests.peek().endsWith("&px=checkstatus"));
        assertTrue(shown(), shown().startsWith("Duty Status! | Remember to Go ON duty"));
    }

    @Test
    public void locationOffOpensSettingsAndCloses() {
        // With both providers off the screen never gets as far as polling, which the pollThread
        // assertion below checks.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        launch();
        assertTrue(shown(), shown().startsWith("GPS Required!"));
        assertNull(activity.pollThread);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationPermissionAskedThenGrantedOrDenied() {
        // No grantLocation here, so the permission is missing and the screen asks for it while
        // being created.
        launchHeld();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.ACCESS_FINE_LOCATION", asked[0]);
        grantLocation(9.5, 7.25);
        // Grant results use the platform values: 0 is PERMISSION_GRANTED and -1 is
        // PERMISSION_DENIED. A grant reads the fix just simulated, and a denial shows the
        // permission dialog.
        activity.onRequestPermissionsResult(1, asked, new int[]{0});
        assertEquals(new LatLng(9.5, 7.25), activity.myLocation);
        activity.onRequestPermissionsResult(1, asked, new int[]{-1});
        assertTrue(shown(), shown().startsWith("Permision Required!"));
    }

    @Test
    public void dutyGoesOnThenOffAndCloses() {
        launchHeld();
        click("Duty");
        assertEquals("You want to go ON DUTY?", shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // poll() returns the request URL, so the px value shows which action the confirmed dialog
        // sent.
        assertTrue(poll("{\"status\":\"ON DUTY\"}").endsWith("&px=onduty"));
        assertTrue(shown(), shown().endsWith("You are now ON DUTY"));
        click("Duty");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(poll("{\"status\":\"OFF DUTY\"}").endsWith("&px=offduty"));
        assertTrue(shown(), shown().endsWith("You are now OFF DUTY"));
        // Going off duty stops polling and records "ENDTRIP" under "tripx". The positive press
        // after that answers the off-duty dialog and finishes the screen.
        assertFalse(activity.pollRunning);
        assertEquals("ENDTRIP", prefs().getString("tripx", ""));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void positionPollMovesMarkersAndFlagOnEndsTrip() {
        grantLocation(9.5, 7.25);
        launchHeld();
        // An empty mode makes the tick a plain position request that carries the device fix,
        // br=0.0 and an empty px.
        activity.requestMode = "";
        // The reply 9.1,7.5&45*ON+ moves driverLocation to (9.1, 7.5) while myMarker stays on the
        // device fix (9.5, 7.25). Its ON flag sets the title "You (Ready)" and turns the button to
        // END TRIP.
        String request = poll("9.1,7.5&45*ON+");
        assertTrue(request, request.endsWith("ROUTE_D.php?az=d7&latitude=9.5&lng=7.25&br=0.0&px="));
        assertEquals(new LatLng(9.1, 7.5), activity.driverLocation);
        assertEquals("You (Ready)", activity.myMarker.title);
        assertEquals(new LatLng(9.5, 7.25), activity.myMarker.position);
        assertEquals("END TRIP", activity.tripButton.getText().toString());
    }

    @Test
    public void tripCallIsAcceptedWithRingingAlert() {
        launchHeld();
        activity.requestMode = "";
        // The number between "CALL_*" and "&" is shown as minutes, 7 here. RulesTest shows that
        // "CALL_now" gives "unknown". The call also starts a looping alert and switches the mode
        // to mymapwrite.
        poll("{\"status\":\"CALL_*7&\"}");
        assertEquals("You have a CALL for a TRIP (7 minutes away)", shadowOf(dialog()).getMessage().toString());
        assertTrue(activity.alertPlayer.isLooping());
        assertEquals("mymapwrite", activity.requestMode);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(poll("{\"status\":\"CLIENT WAITING\"}").endsWith("&px=accept"));
        assertTrue(shown(), shown().startsWith("Now Move"));
        assertEquals("mymapwrite", activity.requestMode);
    }

    @Test
    public void backRouteDrawsTheRouteAndStoresIt() {
        launchHeld();
        // The Route button only asks; the positive press is what sends px=mymapwrite. The ROUTE
        // reply becomes one three-point polyline whose first and last points place the pick-up and
        // drop-off markers. The camera is fitted to bounds, and the raw body is stored under
        // "mylines".
        click("Route");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(poll(ROUTE).endsWith("&px=mymapwrite"));
        assertEquals(3, map.polylines.get(0).points.size());
        assertEquals(new LatLng(38.5, -120.2), activity.pickUpMarker.position);
        assertEquals(new LatLng(43.252, -126.453), activity.dropOffMarker.position);
        // The substring skips the driver's own marker, whose title varies, and checks only the
        // three fixed markers.
        assertEquals("Not Ready;Drop Off;Pick Up;", titles().substring(titles().indexOf("Not Ready")));
        assertNotNull(map.cameraBounds);
        assertEquals(ROUTE, prefs().getString("mylines", ""));
        // ZERO_RESULTS is read as a bad route in mymapwrite mode; RulesTest shows that the same
        // body in checkstatus mode gives the duty dialog instead.
        activity.requestMode = "mymapwrite";
        poll("{\"status\":\"ZERO_RESULTS\"}");
        assertTrue(shown(), shown().startsWith("Error! | Invalid Pick Up Point or Destination"));
    }

    @Test
    public void tripStartsThenEndsWithSummary() {
        launchHeld();
        activity.requestMode = "";
        poll("{\"status\":\"ON_A_TRIP\"}");
        assertTrue(shown(), shown().endsWith("Your trip has started."));
        assertEquals("END TRIP", activity.tripButton.getText().toString());
        assertEquals("STARTTRIP", prefs().getString("tripx", ""));
        // A call arriving mid-trip starts the alert player; the ENDTRIP reply then releases it
        // (state END), stops polling and loads the trip summary for driver d7.
        poll("{\"status\":\"CALL_*7&\"}");
        MediaPlayer ringing = activity.alertPlayer;
        poll("{\"status\":\"ENDTRIP\"}");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringing).getState());
        assertFalse(activity.pollRunning);
        assertEquals(activity.baseUrl + "TRIP_INFO_D.php?az=d7", shadowOf((WebView) shadowOf(dialog()).getView()).getLastLoadedUrl());
        assertEquals("ENDTRIP", prefs().getString("tripx", ""));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedTripResumesWithItsRoute() {
        // A stored "STARTTRIP" with both point pairs makes the launch reopen the info page and
        // send a loadpoints route request. The request uses origin Loc1,Loc2 and destination
        // Des1,Des2.
        prefs().edit().putString("tripx", "STARTTRIP").putString("Loc1", "38.5").putString("Loc2", "-120.2")
                .putString("Des1", "43.252").putString("Des2", "-126.453").commit();
        launchHeld();
        assertEquals(activity.baseUrl + "DRV_INFO_D.php?az=d7", shadowOf((WebView) shadowOf(dialog()).getView()).getLastLoadedUrl());
        String request = poll(ROUTE);
        assertTrue(request, request.endsWith("ROUTE_D.php?az=d7&origin=38.5,-120.2&destination=43.252,-126.453&px=loadpoints"));
        assertEquals(new LatLng(38.5, -120.2), activity.pickUpMarker.position);
        assertEquals(1, map.polylines.size());
    }

    @Test
    public void driverInfoPageDialsAndFallsBackAndMarksOnDuty() {
        launchHeld();
        click("Info");
        WebView page = (WebView) shadowOf(dialog()).getView();
        assertEquals(activity.baseUrl + "DRV_INFO_D.php?az=d7", shadowOf(page).getLastLoadedUrl());
        // Calling the WebViewClient by hand stands in for the page following a link. tel: links
        // leave the page as an ACTION_DIAL intent with the same URI.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:+2348000000001");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+2348000000001", dial.getDataString());
        // Any load error swaps in the bundled asset page. The positive press afterwards sets
        // onDuty to 1.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", "x");
        assertEquals("file:///android_asset/LOAD_DRIVER_ERROR.html", shadowOf(page).getLastLoadedUrl());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, activity.onDuty);
    }

    @Test
    public void myLocationAndShowMeMarkTheDriver() {
        grantLocation(9.5, 7.25);
        launchHeld();
        click("Me");
        assertEquals("Your are Here", activity.myMarker.title);
        assertEquals(new LatLng(9.5, 7.25), map.cameraTarget);
        assertEquals(16f, map.cameraZoom, 0);
        // The trip button reads "Show Me" here, so a click shows the Tips dialog and places
        // statusMarker, not the trip actions.
        activity.tripButton.performClick();
        idle();
        assertTrue(shown(), shown().startsWith("Tips!"));
        assertEquals("You Are here", activity.statusMarker.title);
    }

    @Test
    public void backAsksBeforeClosing() {
        launch();
        activity.onBackPressed();
        assertEquals("Close Map?", shadowOf(dialog()).getMessage().toString());
        // Confirming the close stops polling before finishing.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.pollRunning);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapTapAndMarkerDropPanTheCamera() {
        launchHeld();
        // The listeners are called directly on the test map; each pans the camera to the tapped
        // point or to the marker's new position.
        map.clickListener.onMapClick(new LatLng(1, 2));
        assertEquals(new LatLng(1, 2), map.cameraTarget);
        Marker dragged = activity.myMarker;
        // The dragged marker's position is set before the drag-end call, because the listener
        // reads it from the marker.
        dragged.position = new LatLng(3, 4);
        map.markerDragListener.onMarkerDragEnd(dragged);
        assertEquals(new LatLng(3, 4), map.cameraTarget);
    }

    @Test
    public void liveFixPlacesGpsMarker() {
        grantLocation(9.5, 7.25);
        create(Integer.MAX_VALUE);
        activity.onConnected(new Bundle());//PLAY SERVICES BEFORE THE MAP
        // With no map yet, onConnected still stores the last fix in myLocation.
        assertEquals(new LatLng(9.5, 7.25), activity.myLocation);
        show();
        grantLocation(9.6, 7.35);
        // The second fix reaches the screen through LocationManager listeners on the main looper,
        // so nothing changes until idle() runs them.
        idle();
        assertEquals("GPS!", activity.gpsMarker.title);
        assertEquals(new LatLng(9.6, 7.35), activity.gpsMarker.position);
    }

    @Test
    public void playServicesFailureResolvesOrShowsError() {
        grantLocation(9.5, 7.25);
        launchHeld();
        // Stopping first means the failure is handled on a screen that is no longer in front.
        controller.pause().stop();
        PendingIntent fix = PendingIntent.getActivity(app, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE);
        // Error code 4 comes with a resolution, so the screen starts its IntentSender with request
        // code 2, and the result is returned below with that code.
        activity.onConnectionFailed(new ConnectionResult(4, fix));
        assertEquals(2, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        grantLocation(1.5, 2.5);
        // Clearing myLocation means the assertion can only pass on a fresh read of (1.5, 2.5)
        // after the resolution result.
        activity.myLocation = null;
        activity.onActivityResult(2, Activity.RESULT_OK, null);
        idle();
        assertEquals(new LatLng(1.5, 2.5), activity.myLocation);
        // Without a resolution the screen shows GooglePlayServicesUtil's error dialog.
        activity.onConnectionFailed(new ConnectionResult(9, null));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Google Play services", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void slowReplyIsCancelledAndNoNetworkIsToasted() {
        // With holdReplies set the server thread waits on the latch, so the first request stays
        // unanswered.
        holdReplies = true;
        launch();
        waitFor(() -> !requests.isEmpty());
        MapsActivity.RouteTask pending = activity.routeTask;
        // A 50 ms delay and an interrupt wake the poll thread for another tick, which is expected
        // to cancel the pending RouteTask and show "Internet Issues!".
        activity.pollDelayMs = 50;
        activity.pollThread.interrupt();
        waitFor(() -> dialog() != null && shown().startsWith("Internet Issues!"));
        assertTrue(pending.isCancelled());
        activity.stopPolling();
        // With polling stopped and no active network, requestRoute shows a toast instead of
        // sending anything.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.requestRoute();
        assertEquals("No internet connection found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lifecycleAndRepliesShareStateWithOtherScreens() {
        launchHeld();
        // "myStatus" reads "ON" while the screen is open, still "ON" after pause, and "OFF" only
        // after stop and destroy. "getWherex" keeps the mode of the last handled reply, and
        // "mydelay" is left positive.
        assertEquals("ON", prefs().getString("myStatus", ""));
        poll("{\"status\":\"OFF DUTY\"}");
        assertEquals("checkstatus", prefs().getString("getWherex", ""));
        controller.pause();
        assertEquals("ON", prefs().getString("myStatus", ""));
        controller.stop().destroy();
        assertEquals("OFF", prefs().getString("myStatus", ""));
        assertTrue(prefs().getLong("mydelay", 0) > 0);
    }
}
