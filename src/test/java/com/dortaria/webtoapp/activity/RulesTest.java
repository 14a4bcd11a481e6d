/*
 * Covers the edge rules behind the jobs in JobsTest: which reply keywords override the mode, how
 * the private polyline decoder treats empty and cut-off input, which position bodies are skipped,
 * and which stored trips are rejected. Most tests call the screen's methods directly on a held
 * screen instead of going through the server.
 */
package com.dortaria.webtoapp.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** The rules and branches that the jobs rest on. */
public class RulesTest extends ScreenTest {

    /**
     * The RouteTask is bound to this activity and handles the body directly, so no request is sent
     * or recorded. requestMode alone picks the branch, and idle() runs the UI work it posts.
     */
    void reply(String body) {
        activity.new RouteTask().handleResponse(body);
        idle();
    }

    @Test
    public void keywordsWinOverTheModeInTheCodesOrderAndNotAtIndexZero() {
        launchHeld();
        activity.requestMode = "mymapwrite";
        // Although the mode is mymapwrite, the ENDTRIP DELAY keyword wins. It shows the late
        // dialog, stores nothing under "mylines" and stops polling.
        reply("{\"status\":\"ENDTRIP DELAY\"}");
        assertTrue(shown(), shown().startsWith("Sorry | You responded late"));
        assertEquals("", prefs().getString("mylines", ""));
        assertFalse(activity.pollRunning);
        activity.requestMode = "checkstatus";
        // Here ZERO_RESULTS starts at index 0 and is not taken as the keyword, so the body falls
        // through to the checkstatus branch.
        reply("ZERO_RESULTS");
        assertTrue(shown(), shown().startsWith("Duty Status!"));
    }

    @Test
    public void rejectedCallCloses() {
        launchHeld();
        activity.requestMode = "";
        reply("{\"status\":\"CALL_now\"}");
        assertEquals("You have a CALL for a TRIP (unknown minutes away)", shadowOf(dialog()).getMessage().toString());
        // Rejecting stops the alert at once, and the next tick sends px=reject; confirming the
        // REJECTED dialog finishes the screen.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.alertPlayer.isPlaying());
        assertTrue(poll("{\"status\":\"REJECTED\"}").endsWith("&px=reject"));
        assertTrue(shown(), shown().startsWith("Trip Rejected!"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void decodePolylineReadsSignedDeltasAndFailsInsideAValue() throws Exception {
        launchHeld();
        // decodePolyline is private, so reflection is used; anything it throws comes back wrapped
        // in InvocationTargetException.
        Method decode = MapsActivity.class.getDeclaredMethod("decodePolyline", String.class);
        decode.setAccessible(true);
        assertEquals(Arrays.asList(new LatLng(38.5, -120.2), new LatLng(40.7, -120.95), new LatLng(43.252, -126.453)),
                decode.invoke(activity, "_p~iF~ps|U_ulLnnqC_mqNvxq`@"));
        assertEquals(0, ((List<?>) decode.invoke(activity, "")).size());
        try {
            // A string that ends partway through a point throws from inside the decoder instead of
            // returning the points read so far.
            decode.invoke(activity, "_p~iF");
            fail("decoded half a point");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof StringIndexOutOfBoundsException);
        }
    }

    @Test
    public void positionReplyMarksErrorAtLongitude151AndSkipsBadBodies() {
        launchHeld();
        // The test expects longitude 151 to give the error title. The OFF flag keeps the button at
        // "Show Me".
        activity.updatePickupMarker("9.1,151&0*OFF+");
        assertEquals("You (Error!)", activity.myMarker.title);
        assertEquals("Show Me", activity.tripButton.getText().toString());
        String before = titles();
        // A body without the , & * + separators is skipped. The markers stay as they were and
        // driverLocation keeps (9.1, 151).
        activity.updatePickupMarker("9.1 7.5 45 ON");
        assertEquals(before, titles());
        assertEquals(new LatLng(9.1, 151), activity.driverLocation);
    }

    @Test
    public void storedTripWithMissingOrBadPointsEnds() {
        launchHeld();
        // Only Loc1 is stored, so the trip cannot be rebuilt: "Oops!" is shown and "tripx" becomes
        // "ENDTRIP".
        prefs().edit().putString("tripx", "ONTRIP").putString("Loc1", "9.1").commit();
        activity.loadTripPreferences();
        idle();
        assertTrue(shown(), shown().startsWith("Oops!"));
        assertEquals("ENDTRIP", prefs().getString("tripx", ""));
        // All four keys are present now, but Des1 is not a number. The result is the same dialog
        // with pickupSet left at 0, and the mode is still set to loadpoints.
        prefs().edit().putString("tripx", "ONTRIP").putString("Loc2", "7.5").putString("Des1", "north")
                .putString("Des2", "7.6").commit();
        activity.loadTripPreferences();
        idle();
        assertTrue(shown(), shown().startsWith("Oops!"));
        assertEquals(0, activity.pickupSet);
        assertEquals("ENDTRIP", prefs().getString("tripx", ""));
        assertEquals("loadpoints", activity.requestMode);
    }
}
