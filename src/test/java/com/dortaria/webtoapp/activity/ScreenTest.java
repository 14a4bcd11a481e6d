/*
 * Before each test a loopback HTTP server starts on a free port; it records every request URI and
 * answers with the next queued reply, or holds it until released. Helpers build MapsActivity in
 * steps, so baseUrl and pollDelayMs are set before onCreate, and can stop its poll thread so that
 * poll() drives one tick at a time. waitFor, press and click pump the main looper so that work
 * posted from background threads and clicks takes effect. After each test the latch is released,
 * polling is stopped and the server is shut down.
 */
package com.dortaria.webtoapp.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ng.greenspek.phonetics.R;

/** Opens MapsActivity against a ride server on loopback that answers each request with the next queued reply. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    /**
     * A single-route reply with status OK. JobsTest expects it to draw a three-point polyline, and
     * RulesTest decodes its points string into the same three LatLngs.
     */
    static final String ROUTE = "{\"routes\":[{\"overview_polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}}],\"status\":\"OK\"}";

    /**
     * Both queues are concurrent because the server handler fills and drains them on its own
     * thread while tests read them on the test thread.
     */
    final Queue<String> replies = new ConcurrentLinkedQueue<>();
    final Queue<String> requests = new ConcurrentLinkedQueue<>();
    /**
     * The latch is counted down only in stopAll, so a held reply waits until teardown or for 20 s,
     * whichever comes first.
     */
    final CountDownLatch released = new CountDownLatch(1);
    volatile boolean holdReplies;
    final Application app = RuntimeEnvironment.getApplication();
    HttpServer server;
    ActivityController<MapsActivity> controller;
    MapsActivity activity;
    GoogleMap map;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which create() reads back for baseUrl. A
        // backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            try {
                if (holdReplies) {
                    // The await result is ignored, so after 20 s the held request is answered
                    // anyway.
                    released.await(20, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // An interrupted wait keeps the interrupt flag set and still sends a reply.
                Thread.currentThread().interrupt();
            }
            String reply = replies.poll();
            // An empty queue answers with an empty body and status 200, so an extra request never
            // gets an error status.
            byte[] body = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
            // The length counts UTF-8 bytes, not characters. For an empty body, 0 makes HttpServer
            // use chunked encoding, and closing the exchange ends it with no data.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // "d7" is the driver code that shows up as az=d7 in the URLs the tests check.
        prefs().edit().putString("codex", "d7").commit();
        // Every media source gets default info, since ShadowMediaPlayer otherwise rejects a data
        // source it has no info for when the alert is played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void stopAll() {
        // Releasing the latch first lets a handler thread that is held on it finish before the
        // server stops.
        released.countDown();
        if (activity != null) {
            activity.stopPolling();
            // pollThread stays null when location was off at launch, as
            // locationOffOpensSettingsAndCloses asserts.
            if (activity.pollThread != null) {
                activity.pollThread.interrupt();
            }
        }
        server.stop(0);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("skill_pro_3", 0);
    }

    LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Grants the location permission and gives the device a fix. */
    Location grantLocation(double latitude, double longitude) {
        // It can be called before or after launch. Once the screen listens, the new fix reaches it
        // on the next idle().
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(fix);
        return fix;
    }

    /** Launches the screen as the launcher does; its poll thread runs until held. */
    MapsActivity launch() {
        // The first poll tick comes 1000 ms after creation, so launch-based tests queue their
        // reply before calling this.
        create(1000);
        return show();
    }

    /** Creates the screen, whose poll thread first ticks after firstPollMs. */
    MapsActivity create(int firstPollMs) {
        controller = Robolectric.buildActivity(MapsActivity.class);
        activity = controller.get();
        // Both fields are set on the built instance before controller.create(), so onCreate
        // already sees the loopback port and the delay.
        activity.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        activity.pollDelayMs = firstPollMs;
        controller.create();
        return activity;
    }

    /** Takes the created screen on to visible, as setup() does, and waits for its map. */
    MapsActivity show() {
        // After resume the map callback is requested and idle() runs it, so map is set by the time
        // this returns.
        controller.start().postCreate(null).resume().visible();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(ready -> map = ready);
        idle();
        return activity;
    }

    /** Launches with the poll thread stopped, so that each poll below is one tick of it. */
    MapsActivity launchHeld() {
        create(Integer.MAX_VALUE);
        show();
        // The flag is cleared before the interrupt. The interrupt then wakes the thread from its
        // Integer.MAX_VALUE wait, it sees the flag and does not tick again.
        activity.pollRunning = false;
        activity.pollThread.interrupt();
        return activity;
    }

    /** One poll tick: the screen sends its request and handles the reply. Returns the request. */
    String poll(String reply) {
        // Clearing first makes the returned URL this tick's request. The reply is queued before
        // requestRoute so the handler finds it.
        requests.clear();
        replies.add(reply);
        activity.requestRoute();
        // routeRequestPending returns to 0 once the reply has been handled, and waitFor idles the
        // main looper so the posted result runs.
        waitFor(() -> activity.routeRequestPending == 0);
        return requests.poll();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitFor(BooleanSupplier condition) {
        // Polls every 10 ms for up to 10 s, idling the main looper before each check. An
        // interrupted sleep ends the test as an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The latest dialog's title and message, as "title | message". */
    static String shown() {
        ShadowAlertDialog latest = shadowOf(dialog());
        return latest.getTitle() + " | " + latest.getMessage();
    }

    void press(int button) {
        dialog().getButton(button).performClick();
        // idle() runs whatever the button's listener posted before the test asserts.
        idle();
    }

    /** Clicks the layout's view that shows this text. */
    void click(String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the string, ignoring case. get(0)
        // takes the first in tree order and throws if nothing matched.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    String titles() {
        StringBuilder titles = new StringBuilder();
        // Titles follow the map's marker order, each followed by ';', for example "You;Not
        // Ready;Drop Off;Pick Up;".
        map.markers.forEach(marker -> titles.append(marker.title).append(';'));
        return titles.toString();
    }
}
