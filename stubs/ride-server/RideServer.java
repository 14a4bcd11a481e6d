// Stand-in for the ride server that MapsActivity polls (ROUTE_D.php) and whose pages it shows
// (DRV_INFO_D.php, TRIP_INFO_D.php). It keeps each driver's duty, position and trip by driver
// code (az) and offers the waiting trips given on its command line in order.
//
// Run: java stubs/ride-server/RideServer.java PORT [--call-timeout SECONDS] TRIP...
// where TRIP is PICKUP_LAT,PICKUP_LNG:DESTINATION_LAT,DESTINATION_LNG:RIDER_PHONE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class RideServer {
    static final double TOWN_SPEED_KMH = 30;
    static final double NEAR_KM = 0.1;
    static final int ROUTE_STEPS = 10;

    enum State { NONE, CALLED, ACCEPTED, STARTED }

    static class Trip {
        final double[] pickup, destination;
        final String phone;

        Trip(double[] pickup, double[] destination, String phone) {
            this.pickup = pickup;
            this.destination = destination;
            this.phone = phone;
        }
    }

    static class Driver {
        boolean onDuty;
        double[] position = {0, 0};
        String bearing = "0";
        Trip trip, lastTrip;
        State state = State.NONE;
        long calledAt;
    }

    final Deque<Trip> waiting = new ArrayDeque<>();
    final Map<String, Driver> drivers = new HashMap<>();
    final long callTimeoutMs;

    RideServer(long callTimeoutMs) {
        this.callTimeoutMs = callTimeoutMs;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        long timeoutSeconds = 60;
        int first = 1;
        if (args.length > 2 && args[1].equals("--call-timeout")) {
            timeoutSeconds = Long.parseLong(args[2]);
            first = 3;
        }
        RideServer rides = new RideServer(timeoutSeconds * 1000);
        for (int i = first; i < args.length; i++) {
            String[] parts = args[i].split(":", 3);
            rides.waiting.add(new Trip(point(parts[0]), point(parts[1]), parts[2]));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ROUTE_D.php", exchange -> send(exchange, "application/json", rides.route(query(exchange))));
        server.createContext("/DRV_INFO_D.php", exchange -> send(exchange, "text/html", rides.driverPage(query(exchange))));
        server.createContext("/TRIP_INFO_D.php", exchange -> send(exchange, "text/html", rides.tripPage(query(exchange))));
        server.start();
        System.out.println("Ride server on http://127.0.0.1:" + port + "/ with " + rides.waiting.size() + " waiting trip(s)");
    }

    synchronized String route(Map<String, String> query) {
        String code = query.get("az");
        if (code == null || code.isEmpty() || code.equals("Nothing")) {
            return status("NO DRIVER");
        }
        Driver driver = drivers.computeIfAbsent(code, k -> new Driver());
        switch (query.getOrDefault("px", "")) {
            case "checkstatus":
                return status(driver.onDuty ? "ON DUTY" : "OFF DUTY");
            case "onduty":
                driver.onDuty = true;
                return status("ON DUTY");
            case "offduty":
                driver.onDuty = false;
                giveBack(driver);
                return status("OFF DUTY");
            case "mymapwrite":
                if (driver.trip != null) {
                    return routeJson(driver.trip.pickup, driver.trip.destination);
                }
                return status(driver.lastTrip != null ? "ENDTRIP" : "ZERO_RESULTS");
            case "loadpoints":
                double[] origin = point(query.get("origin")), destination = point(query.get("destination"));
                if (origin == null || destination == null || (origin[0] == destination[0] && origin[1] == destination[1])) {
                    return status("ZERO_RESULTS");
                }
                return routeJson(origin, destination);
            case "accept":
                if (driver.state == State.CALLED) {
                    driver.state = State.ACCEPTED;
                    return status("CLIENT WAITING");
                }
                break;
            case "reject":
                if (driver.state == State.CALLED) {
                    giveBack(driver);
                    return status("REJECTED");
                }
                break;
        }
        return position(driver, query);
    }

    /** Stores the driver's position, then answers with the next step of the trip or the position. */
    String position(Driver driver, Map<String, String> query) {
        double[] fix = point(query.get("latitude") + "," + query.get("lng"));
        if (fix != null) {
            driver.position = fix;
        }
        driver.bearing = query.getOrDefault("br", driver.bearing);
        if (driver.onDuty) {
            if (driver.trip == null && !waiting.isEmpty()) {
                driver.trip = waiting.poll();
                driver.state = State.CALLED;
                driver.calledAt = System.currentTimeMillis();
                long minutes = Math.max(1, Math.round(km(driver.position, driver.trip.pickup) / TOWN_SPEED_KMH * 60));
                return status("CALL_*" + minutes + "&");
            }
            if (driver.state == State.CALLED && System.currentTimeMillis() - driver.calledAt > callTimeoutMs) {
                giveBack(driver);
                return status("DELAY");
            }
            if (driver.state == State.ACCEPTED && km(driver.position, driver.trip.pickup) <= NEAR_KM) {
                driver.state = State.STARTED;
                return status("ON_A_TRIP");
            }
            if (driver.state == State.STARTED && km(driver.position, driver.trip.destination) <= NEAR_KM) {
                driver.lastTrip = driver.trip;
                driver.trip = null;
                driver.state = State.NONE;
                return status("ENDTRIP");
            }
        }
        return driver.position[0] + "," + driver.position[1] + "&" + driver.bearing + "*"
                + (driver.state == State.STARTED ? "ON" : "OFF") + "+";
    }

    /** Puts the driver's trip back at the head of the queue. */
    void giveBack(Driver driver) {
        if (driver.trip != null) {
            waiting.addFirst(driver.trip);
        }
        driver.trip = null;
        driver.state = State.NONE;
    }

    synchronized String driverPage(Map<String, String> query) {
        Driver driver = drivers.get(query.getOrDefault("az", ""));
        if (driver == null || driver.trip == null) {
            return page("Driver", "<p>You have no current trip.</p>");
        }
        Trip trip = driver.trip;
        return page("Driver", "<p>Pick up: " + text(trip.pickup) + "</p><p>Destination: " + text(trip.destination)
                + "</p><p>Rider: <a href=\"tel:" + trip.phone + "\">" + trip.phone + "</a></p>");
    }

    synchronized String tripPage(Map<String, String> query) {
        Driver driver = drivers.get(query.getOrDefault("az", ""));
        if (driver == null || driver.lastTrip == null) {
            return page("Trip", "<p>You have no finished trip.</p>");
        }
        Trip trip = driver.lastTrip;
        return page("Trip", "<p>Pick up: " + text(trip.pickup) + "</p><p>Destination: " + text(trip.destination)
                + "</p><p>Length: " + String.format("%.1f", km(trip.pickup, trip.destination)) + " km</p>");
    }

    /** A straight route of ROUTE_STEPS legs, its points encoded as MapsActivity.decodePolyline reads them. */
    static String routeJson(double[] from, double[] to) {
        StringBuilder points = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (int i = 0; i <= ROUTE_STEPS; i++) {
            long lat = Math.round((from[0] + (to[0] - from[0]) * i / ROUTE_STEPS) * 1e5);
            long lng = Math.round((from[1] + (to[1] - from[1]) * i / ROUTE_STEPS) * 1e5);
            encode(lat - lastLat, points);
            encode(lng - lastLng, points);
            lastLat = lat;
            lastLng = lng;
        }
        return "{\"routes\":[{\"overview_polyline\":{\"points\":\"" + points.toString().replace("\\", "\\\\")
                + "\"}}],\"status\":\"OK\"}";
    }

    /** Sign in the lowest bit, then 5-bit groups, least significant first, each plus 63. */
    static void encode(long delta, StringBuilder out) {
        long value = delta < 0 ? ~(delta << 1) : delta << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1F)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }

    /** Great-circle distance in km. */
    static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    static double[] point(String text) {
        try {
            String[] parts = text.split(",");
            return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String text(double[] point) {
        return point[0] + ", " + point[1];
    }

    /** The screen takes a keyword only after the reply's first character, so it is wrapped. */
    static String status(String keyword) {
        return "{\"status\":\"" + keyword + "\"}";
    }

    static String page(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
