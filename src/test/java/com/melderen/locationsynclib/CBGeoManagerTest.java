/*
 * Runs CBGeoManager as an app would on Robolectric, against a JDK HttpServer on a free local port.
 * The server records each correctly signed body and answers with a code and reply the test can
 * change. Listeners collect the manager's events, callbacks, reported fixes and queries, and the
 * assertions read them back. Time is the paused main looper's clock, moved only by idle, so
 * refresh delays are checked to the millisecond, while each HTTP call runs on another thread and
 * fix polls in real time for its answer. Each test starts with init or setupGeoManager, feeds
 * fixes through fix and checks what reached the server and what came back.
 */
package com.melderen.locationsynclib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.melderen.locationsynclib.PrerequisitesManager.Prerequisites;
import com.melderen.locationsynclib.model.networking.Query;
import com.melderen.locationsynclib.model.networking.Request;
import com.melderen.locationsynclib.model.networking.Response;
import com.melderen.locationsynclib.util.Constants;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The jobs as an app calls them, against a test server on 127.0.0.1 that checks the HMAC header. */
@RunWith(RobolectricTestRunner.class)
public class CBGeoManagerTest {

    /**
     * The same key signs in the manager and checks in the server; a body signed with any other key
     * gets 401 and is not recorded.
     */
    private static final String SECRET = "s3cret";
    private static final double LAT = 52.37;
    private static final double LON = 4.89;

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Passing null as client info is what makes clientinfo fall back to
     * Constants.DEFAULT_CLIENT_INFO, as the first test checks.
     */
    private final CBGeoManager manager = CBGeoManager.getInstance(null);
    private final List<GeoverifyOSEvent> events = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    private final List<Location> fixes = new ArrayList<>();
    private final List<Query> queries = new ArrayList<>();
    /**
     * Written by the HTTP server's handler thread while the test thread reads them, hence the
     * copy-on-write lists; code and reply are volatile for the same reason.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<String> uris = new CopyOnWriteArrayList<>();
    private volatile int code = 200;
    /**
     * Default answer: decision "allowed" with a refresh of 60 seconds.
     */
    private volatile String reply = answer(60);
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Port 0 lets the system pick a free port, which is read back below to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            uris.add(exchange.getRequestURI().toString());
            // A missing header gives null from getFirst, which equals no digest, so unsigned calls
            // fall into the 401 branch.
            boolean signed = hmac(body).equals(exchange.getRequestHeaders().getFirst("HMAC"));
            if (signed) {
                // Only signed bodies are kept, so received.size() counts calls that passed the
                // check and received.get(n) is the nth such body.
                received.add(body);
            }
            byte[] out = (signed ? reply : "{\"error\":\"bad hmac\"}").getBytes(UTF_8);
            exchange.sendResponseHeaders(signed ? code : 401, out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        manager.setGeoverifyOSEventListener(events::add);
        manager.setGeoManagerUpdateListener(new CBGeoManager.CBGeoManagerUpdateListener() {
            @Override public void onInit() { calls.add("onInit"); }
            @Override public void onUpdate(String sessionId, String url, String hmacSecret, int ruleSet) { calls.add("onUpdate " + sessionId); }
            @Override public void onStop() { calls.add("onStop"); }
            @Override public void onServerResponse(Query query) { queries.add(query); }
            @Override public void onLocationUpdated(Location location) { fixes.add(location); }
        });
    }

    @After
    public void tearDown() {
        // Stopped after each test so that its fix requests and scheduled refreshes do not outlive
        // the server, which is stopped next.
        manager.stop();
        server.stop(0);
    }

    private static String answer(double refresh) {
        // Builds the JSON-RPC reply; answer(10) gives "refresh":10.0, since the double is appended
        // as Java prints it.
        return "{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"decision\":\"allowed\",\"refresh\":" + refresh + "}}";
    }

    private static String hmac(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(UTF_8), "HmacSHA256"));
            // BigInteger with signum 1 reads the digest as unsigned and %064x pads it with leading
            // zeros. This gives the same 64 lowercase digits as Request's per-byte formatting.
            return String.format("%064x", new BigInteger(1, mac.doFinal(body.getBytes(UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Prerequisites start() {
        Prerequisites result = manager.init(app, "session-1", url, SECRET, 7);
        // Runs the main-looper tasks due now without moving the clock, so whatever init posts has
        // happened before the result is checked.
        idle(Duration.ZERO);
        return result;
    }

    private static void idle(Duration duration) {
        // The main looper is paused: its clock moves only here, by exactly the duration, running
        // each task that falls due, so delays below are simulated time, not real time.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Gives a fix; answers whether the library took it, and then waits for the server's answer. */
    private boolean fix(float accuracy) throws InterruptedException {
        // fixes grows only through onLocationUpdated, so an unchanged count after the fix means
        // the library was not asking for one or refused it.
        int taken = fixes.size();
        int answered = queries.size();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LON);
        location.setAccuracy(accuracy);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        idle(Duration.ZERO);
        if (fixes.size() == taken) {
            return false;
        }
        // The HTTP call runs off the main thread. This loop polls for up to 1000 × 10 ms, about 10
        // s of real time, idling the looper each round so a result posted back to it can reach
        // onServerResponse.
        for (int i = 0; i < 1000 && queries.size() == answered; i++) {
            Thread.sleep(10);
            idle(Duration.ZERO);
        }
        assertTrue("no answer came back", queries.size() > answered);
        return true;
    }

    private static JSONObject json(GeoverifyOSEvent event) throws JSONException {
        return new JSONObject(event.getEventAsJson());
    }

    private JSONObject params(int call) throws JSONException {
        return new JSONObject(received.get(call)).getJSONObject("params");
    }

    private int status(int query) {
        // Unboxed to int, so a response that carried no code would throw NullPointerException
        // here.
        return queries.get(query).getResponse().getResponseCode();
    }

    @Test
    public void clientInfoIsTheFirstInstancesUntilInitOverridesIt() throws Exception {
        // getInstance hands back the existing instance whatever client info it is given, so
        // "ignored" has no effect.
        assertSame(manager, CBGeoManager.getInstance("ignored"));
        start();
        assertTrue(fix(10));
        assertEquals(Constants.DEFAULT_CLIENT_INFO, params(0).getString("clientinfo"));

        manager.stop();
        // The six-argument init sets the client info for the calls that follow, replacing the
        // default.
        manager.init(app, "session-1", url, SECRET, 7, "app/2.0");
        idle(Duration.ZERO);
        assertTrue(fix(10));
        assertEquals("app/2.0", params(1).getString("clientinfo"));
    }

    @Test
    public void initStartsOnlyWhenThePrerequisitesHold() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With neither location permission, init is expected to return at once, start nothing and
        // call no listener.
        assertEquals(Prerequisites.LOCATION_PERMISSION_NOT_GRANTED, start());
        assertFalse(manager.isRunning());
        assertTrue(calls.isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(Prerequisites.ALL_GOOD, start());
        assertTrue(manager.isRunning());
        // On a successful init, onUpdate comes before onInit.
        assertEquals(List.of("onUpdate session-1", "onInit"), calls);
        // A second init while running answers INDEFINITE and must not repeat either callback.
        assertEquals(Prerequisites.INDEFINITE, start());
        assertEquals(2, calls.size());
        assertEquals("Initialization", json(events.get(0)).getString("event"));
    }

    @Test
    public void aFixIsSentAsASignedUpdateCall() throws Exception {
        start();
        assertTrue(fix(12.5f));
        assertEquals(1, received.size());
        JSONObject call = new JSONObject(received.get(0));
        assertEquals("2.0", call.getString("jsonrpc"));
        assertEquals("update", call.getString("method"));
        JSONObject params = call.getJSONObject("params");
        assertEquals(LAT, params.getDouble("latitude"), 1e-9);
        assertEquals(LON, params.getDouble("longitude"), 1e-9);
        // 12.5 is exact as a float, so the accuracy survives the widening to double unchanged.
        assertEquals(12.5, params.getDouble("accuracy"), 1e-9);
        assertEquals(7, params.getInt("ruleset"));
        assertEquals("session-1", params.getString("sessionid"));
        assertEquals(200, status(0));
    }

    @Test
    public void queryParametersAndA201ReachTheServerAndBack() {
        // A LinkedHashMap keeps insertion order, so the query string is expected as a=x then b=2;
        // the Long 2 is written without a decimal point.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("a", "x");
        params.put("b", 2L);
        Request request = new Request("POST", url, params, null, "{}");
        // Signed over "{}" only; the query string is not part of the signature, so the server
        // still accepts the call.
        request.generateHMACHeader(SECRET);
        // A success code other than 200 is expected to be passed back as it is, together with the
        // body.
        code = 201;
        Response response = NetworkManager.executeQuery(request);
        assertEquals("/?a=x&b=2", uris.get(0));
        assertEquals(201, (int) response.getResponseCode());
        assertEquals(reply, response.getResponse());
    }

    @Test
    public void theAnswerSchedulesTheNextFix() throws Exception {
        manager.setupGeoManager(app, "session-1", url, SECRET, 7);
        idle(Duration.ZERO);
        assertTrue(fix(10));
        Query query = queries.get(0);
        // The query reports exactly the body the server received.
        assertEquals(received.get(0), query.getRequest().getJsonData());
        assertTrue(query.getResponse().getResponse().contains("allowed"));
        assertTrue(query.getTimestampResponse() >= query.getTimestampRequest() && query.getTimestampRequest() > 0);

        reply = answer(10);
        // The first answer's refresh of 60 s is expected to bring the next request after 40 s, 20
        // s early; the fix taken then is answered with a refresh of 10 s.
        assertNextFixAfter(60000 - 20000);
        reply = "{\"jsonrpc\":\"2.0\",\"id\":1}";
        // The refresh of 10 s is expected to bring the next request after the full 10 s; the fix
        // taken then gets an answer with no result.
        assertNextFixAfter(10000);
        // An answer with no result is expected to leave a wait of 20 s.
        assertNextFixAfter(20000);
    }

    private void assertNextFixAfter(long millis) throws InterruptedException {
        // One millisecond short of the delay no fix may be taken, and one millisecond later one
        // must be, which pins the delay exactly.
        idle(Duration.ofMillis(millis - 1));
        assertFalse(fix(10));
        idle(Duration.ofMillis(1));
        assertTrue(fix(10));
    }

    @Test
    public void aPoorFixIsNotSentAndANewOneIsAskedFor() throws Exception {
        start();
        // An accuracy of 999 and a negative accuracy are both refused: not reported and not sent.
        assertFalse(fix(999));
        assertFalse(fix(-1));
        assertTrue(received.isEmpty());
        // 998 is still taken, and at once, so refusing a fix keeps the request for one open.
        assertTrue(fix(998));
        assertEquals(1, received.size());
    }

    @Test
    public void aFailedCallAsksAgainUnlessItIsA404() throws Exception {
        start();
        code = 500;
        // After a 500, the next fix is taken at once, with no wait.
        assertTrue(fix(10));
        assertEquals(500, status(0));
        code = 404;
        assertTrue(fix(10));
        assertEquals(404, status(1));
        // After a 404, two minutes pass with no request for a fix.
        idle(Duration.ofMinutes(2));
        assertFalse(fix(10));

        int closedPort;
        // The socket is bound to a free port and closed at once, so calls to that port find
        // nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        manager.update("session-1", "http://127.0.0.1:" + closedPort + "/", SECRET, 7);
        // forceLocationUpdate restarts the cycle the 404 ended, so the next fix goes to the closed
        // port.
        manager.forceLocationUpdate();
        assertTrue(fix(10));
        // A call that reached no server is expected to come back with code 404 and to end the
        // retries the same way, with GeoverifyUpdateFailure as the last event.
        assertEquals(404, status(2));
        idle(Duration.ofMinutes(2));
        assertFalse(fix(10));
        assertEquals("GeoverifyUpdateFailure", json(events.get(events.size() - 1)).getString("event"));
    }

    @Test
    public void updateChangesTheSessionOnlyWhileRunning() throws Exception {
        start();
        // update while running is expected to reach the very next call, with the new session id
        // and rule set.
        manager.update("session-2", url, SECRET, 9);
        assertTrue(fix(10));
        assertEquals("session-2", params(0).getString("sessionid"));
        assertEquals(9, params(0).getInt("ruleset"));

        manager.stop();
        calls.clear();
        // After stop, update is expected to be ignored, with no onUpdate call.
        manager.update("session-3", url, SECRET, 9);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void stopEndsTheCycle() throws Exception {
        start();
        assertTrue(fix(10));
        manager.stop();
        assertEquals("OSStopUpdatingLocation", json(events.get(events.size() - 1)).getString("event"));
        assertEquals("onStop", calls.get(calls.size() - 1));
        idle(Duration.ofMinutes(2));
        // Two minutes is well past the 40 s a refresh of 60 s waits, so a refused fix here shows
        // that stop also dropped the scheduled request.
        assertFalse(fix(10));
        assertEquals(1, received.size());
    }

    @Test
    public void forceLocationUpdateAsksForAFixAtOnce() throws Exception {
        start();
        assertTrue(fix(10));
        int flowId = json(events.get(events.size() - 1)).getInt("flowId");
        manager.forceLocationUpdate();
        JSONObject forced = json(events.get(events.size() - 1));
        assertEquals("ForceLocationUpdateEvent", forced.getString("event"));
        // A forced update is expected to open a new flow, numbered one above the last event's.
        assertEquals(flowId + 1, forced.getInt("flowId"));
        // Taken at once, though the 60 s refresh is still pending.
        assertTrue(fix(10));
    }

    @Test
    public void theActivityLifecycleStopsAndRestarts() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        manager.setupGeoManager(activity.get(), "session-1", url, SECRET, 7);
        // Called twice: fixes holds 2 entries after two fixes, so the repeated setup does not make
        // a fix reported twice.
        manager.setupGeoManager(activity.get(), "session-1", url, SECRET, 7);
        idle(Duration.ZERO);
        assertTrue(fix(10));
        activity.pause();
        assertFalse(manager.isRunning());
        // The clock is now 30 s past the first fix, which was answered with a 60 s refresh and so
        // would be due again at 40 s.
        idle(Duration.ofSeconds(30));
        activity.resume();
        // Resuming is expected to restart the manager and ask for a fix at once.
        assertTrue(manager.isRunning());
        idle(Duration.ZERO);
        assertTrue(fix(10));
        assertEquals(2, fixes.size());
        idle(Duration.ofSeconds(10));
        // The fix taken at 30 s set the next request for 70 s. At 40 s only the refresh from
        // before the pause could ask, so a taken fix here would show it was not dropped.
        assertFalse("the refresh scheduled before the pause still fired", fix(10));

        activity.pause();
        // After unregistering, the activity lifecycle no longer drives the manager, so it stays
        // stopped on resume.
        manager.unregisterLifecycleCallbacks(app);
        activity.resume();
        assertFalse(manager.isRunning());
    }

    @Test
    public void theOSEventsOfOneCycle() throws Exception {
        start();
        assertTrue(fix(10));
        // The only event expected in these two minutes is OSStartUpdatingLocation; no fix is
        // given, so no second update call follows.
        idle(Duration.ofMinutes(2));
        manager.stop();
        List<String> names = new ArrayList<>();
        for (GeoverifyOSEvent event : events) {
            names.add(json(event).getString("event"));
        }
        assertEquals(List.of("Initialization", "GeoverifyUpdateRequest", "GeoverifyUpdateResponse",
                "OSStartUpdatingLocation", "OSStopUpdatingLocation"), names);
        // optInt reads 0 when flowId is absent, so the two events must agree either way.
        int flowId = json(events.get(0)).optInt("flowId");
        assertEquals(flowId, json(events.get(1)).optInt("flowId"));
        JSONObject response = json(events.get(2));
        // The response opens a new flow, one above the request's, and the location start that
        // follows keeps it.
        assertEquals(flowId + 1, response.getInt("flowId"));
        assertEquals("allowed", response.getString("decision"));
        assertEquals(60, response.getDouble("refresh"), 1e-9);
        assertEquals(LAT, response.getDouble("latitude"), 1e-9);
        JSONObject start = json(events.get(3));
        assertEquals(flowId + 1, start.getInt("flowId"));
        // The location-start event carries no position, decision, refresh or value field.
        assertFalse(start.has("latitude") || start.has("decision") || start.has("refresh") || start.has("value"));
    }
}
