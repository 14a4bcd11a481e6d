/*
 * Seeds the app's shared preferences, grants fine location and simulates a GPS fix before the
 * activity is built, so its first reads find them. The ride server address is written into the
 * activity between get() and setup(). After that one thread alternates between idling the main
 * looper and sleeping, so the activity's background threads and the server can answer between
 * passes. Counters and a saved marker string keep each dialog, toast and marker list from printing
 * twice. Teardown runs the lifecycle down to destroy and then interrupts the poll thread.
 */
package com.dortaria.webtoapp.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ng.greenspek.phonetics.R;

/**
 * Starts the driver map under Robolectric, its host here, against the ride server stand-in on
 * -Dport. It does the host's part: the server address, the driver code (-Ddriver) that the login
 * screen would store, the location permission and a fix (-Dlat, -Dlng). Then it runs the main
 * looper for -Dseconds and prints each dialog and toast as the screen shows it, and the markers
 * whenever they change.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMap {
    private GoogleMap map;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This is the same preferences file and "codex" key that ScreenTest seeds. commit() writes
        // synchronously, so the code is stored before the activity exists; without -Ddriver the
        // code is "driver1".
        app.getSharedPreferences("skill_pro_3", 0).edit()
                .putString("codex", System.getProperty("driver", "driver1")).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(System.getProperty("lat", "9.0700")));
        fix.setLongitude(Double.parseDouble(System.getProperty("lng", "7.4700")));
        fix.setTime(System.currentTimeMillis());
        // This leaves a last-known fix for the GPS provider, which is what getLastLocation in
        // LocationServices reads when the activity first asks.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class);
        MapsActivity activity = controller.get();
        activity.baseUrl = "http://127.0.0.1:" + System.getProperty("port") + "/";
        // The getMapAsync callback below runs on the main looper, so map stays null until the
        // first idle() in the loop; until then the marker check is skipped.
        controller.setup();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(ready -> map = ready);

        // Long.getLong falls back to 60, so the default run lasts 60000 ms; -Dseconds=5 ends it
        // 5000 ms from now.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
        // Each counter holds how many entries have been printed already. ShadowDialog and
        // ShadowToast only ever add shown items, so each for loop below prints just the new ones.
        int dialogs = 0, toasts = 0;
        String markers = "";
        // The loop also stops early once the activity is finishing, for example after a dialog's
        // button closes it.
        while (System.currentTimeMillis() < end && !activity.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (; dialogs < shown.size(); dialogs++) {
                print(shown.get(dialogs));
            }
            for (; toasts < ShadowToast.shownToastCount(); toasts++) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Lists are compared by their string form. The first comparison is against "", so even
            // an empty list "[]" is printed once, and after that only changes print.
            if (map != null && !map.markers.toString().equals(markers)) {
                markers = map.markers.toString();
                System.out.println("Markers: " + markers);
            }
            // Sleeping rather than idling back to back gives the poll thread and the server's
            // handler time to deliver a reply before the next idle runs its result.
            Thread.sleep(50);
        }
        controller.pause().stop().destroy();
        // Interrupting wakes the poll thread from its wait, so it does not outlive the destroyed
        // activity.
        activity.pollThread.interrupt();
    }

    /**
     * AlertDialogs print as "title | message", followed by the URL last loaded into the dialog's
     * WebView when the dialog's view is one (the info and trip summary pages); any other dialog
     * prints only its title.
     */
    private static void print(Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            String page = shadowOf(alert).getView() instanceof WebView
                    ? " page " + shadowOf((WebView) shadowOf(alert).getView()).getLastLoadedUrl() : "";
            System.out.println("Dialog: " + shadowOf(alert).getTitle() + " | " + shadowOf(alert).getMessage() + page);
        } else {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        }
    }
}
