/*
 * Runs the geofence path end to end under Robolectric. The page's update stores places for
 * registration A, and GeofenceService adds geofences through the GeofencingApi stub. The stub's
 * moveTo plays a location fix and starts the app's PendingIntent service, and
 * GeofenceIntentService reports each transition over HTTPS to the registration's endpoint. A local
 * HttpsServer with a localhost certificate made for this run records every request in mRequests,
 * which nextRequest reads in arrival order. Services queued by the app or the stub are run one at
 * a time with runNextStartedService, so each test decides exactly which step happens next.
 */
package co.melvovia.webcore;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static co.melvovia.webcore.MainActivityTest.DNI;
import static co.melvovia.webcore.MainActivityTest.ID_A;
import static co.melvovia.webcore.MainActivityTest.ID_B;
import static co.melvovia.webcore.MainActivityTest.registration;
import static com.google.android.gms.location.LocationServices.GeofencingApi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Geofences and their reports. Conscrypt is off: as the first security provider it breaks the JDK's TLS, which the reports use. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GeofenceTest {

    /**
     * Centre of "home"; "work" lies 0.1 degrees further east, about 6.8 km at this latitude (111.3
     * km × cos 52.37° ≈ 68 km per degree), far outside every radius of home.
     */
    private static final double LAT = 52.37;
    private static final double LNG = 4.89;

    /**
     * Made once per class and shared: the server presents its key, and HttpsURLConnection uses its
     * trust managers.
     */
    private static SSLContext sSslContext;

    /**
     * Filled on the server's handler thread and drained on the test thread, so a blocking queue
     * with a timed poll carries the handoff.
     */
    private final BlockingQueue<Uri> mRequests = new LinkedBlockingQueue<>();
    private HttpsServer              mServer;
    private Application              mApplication;
    private BridgeCommander          mBridge;

    /** A certificate for localhost, made for this run and trusted by the tests' connections alone. */
    @BeforeClass
    public static void makeCertificate() throws Exception
    {
        // The process id in the name keeps concurrent runs from sharing one keystore file.
        File file = new File(System.getProperty("java.io.tmpdir"), "webcore-test-" + ProcessHandle.current().pid() + ".p12");

        file.deleteOnExit();
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                                           file.getPath(), "-storepass", "changeit", "-keyalg", "RSA", "-dname",
                                           "CN=localhost", "-ext", "san=dns:localhost").start().waitFor());

        KeyStore keys = KeyStore.getInstance(file, "changeit".toCharArray());

        KeyManagerFactory   keyManagers   = KeyManagerFactory.getInstance("PKIX");
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");

        keyManagers.init(keys, "changeit".toCharArray());
        // Trusting the same keystore makes this one self-signed certificate the only one the
        // tests' connections accept.
        trustManagers.init(keys);
        sSslContext = SSLContext.getInstance("TLS");
        sSslContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // This default applies to every HttpsURLConnection opened later in this JVM, not only to
        // connections the test opens itself.
        HttpsURLConnection.setDefaultSSLSocketFactory(sSslContext.getSocketFactory());
    }

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port, which the endpoint string reads back below.
        mServer = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sSslContext));
        mServer.createContext("/", exchange -> {
            mRequests.add(Uri.parse("https://localhost" + exchange.getRequestURI()));
            // Length -1 means no body; close ends the exchange so the reporting request completes.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        mServer.start();

        String endpoint = "https://localhost:" + mServer.getAddress().getPort() + "/";

        mApplication = RuntimeEnvironment.getApplication();
        // Granted per test so GeofenceService may add geofences; one test revokes it again before
        // the service runs.
        shadowOf(mApplication).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // start() writes ANDROID_ID and launches MainActivity, and bridge() returns the object the
        // page would call.
        mBridge = MainActivityTest.bridge(MainActivityTest.start());
        // B comes first and never gets places
        mBridge.register(registration(ID_B, "phone-b", endpoint + "b/", null));
        mBridge.register(registration(ID_A, "phone-a", endpoint + "a/", "token-a"));
        // Places are given with an id, a centre and two radii; the test cases below show "i" and
        // "o" becoming inner and outer geofences in metres. Update also queues GeofenceService
        // without running it, so each test starts with that service pending.
        mBridge.update("{\"i\":\"" + ID_A + "\",\"p\":[{\"id\":\"home\",\"p\":[" + LAT + "," + LNG + "],\"i\":50,\"o\":200}," +
                       "{\"id\":\"work\",\"p\":[" + LAT + "," + (LNG + 0.1) + "],\"i\":80,\"o\":300}]}");
    }

    @After
    public void tearDown()
    {
        // A delay of 0 stops the server at once; each test gets a new server and port.
        mServer.stop(0);
    }

    private static Location location( double latitude, double longitude )
    {
        Location location = new Location("gps");

        location.setLatitude(latitude);
        location.setLongitude(longitude);

        return location;
    }

    /** Starts the next service that the app or the device asked for, and waits for its work to end. */
    private void runNextStartedService( Class<? extends IntentService> service )
    {
        // getNextStartedService removes the Intent from the queue, and requireNonNull fails the
        // test when nothing was started. startCommand(0, 1) hands the Intent to the IntentService,
        // which only posts it to its worker looper.
        IntentService started = Robolectric.buildService(service, Objects.requireNonNull(shadowOf(mApplication).getNextStartedService()))
                                           .create().startCommand(0, 1).get();

        // IntentService handles Intents on the looper held in its private mServiceLooper field.
        // Idling that looper runs onHandleIntent now, on the test thread.
        shadowOf((Looper) ReflectionHelpers.getField(started, "mServiceLooper")).idle();
    }

    private Uri nextRequest() throws InterruptedException
    {
        // Waits up to 10 s, because the report travels over a real socket to the server thread.
        Uri request = mRequests.poll(10, TimeUnit.SECONDS);

        assertNotNull("no request reached the server", request);

        return request;
    }

    private List<String> nextEvent( int transition )
    {
        // Reads the event the stub sent by starting a service, without running that service.
        GeofencingEvent event = GeofencingEvent.fromIntent(shadowOf(mApplication).getNextStartedService());
        List<String>    ids   = new ArrayList<>();

        assertEquals(transition, event.getGeofenceTransition());

        for ( Geofence geofence : event.getTriggeringGeofences() )
            ids.add(geofence.getRequestId());

        return ids;
    }

    @Test
    public void geofenceServiceAddsInnerAndOuterGeofencesForEveryPlace()
    {
        // Runs the queued GeofenceService, which adds A's four geofences.
        runNextStartedService(GeofenceService.class);

        // 0.0009° north is about 100 m, which is inside home's 200 m outer radius but outside its
        // 50 m inner one, so only "o" is entered.
        GeofencingApi.moveTo(mApplication, location(LAT + 0.0009, LNG));
        assertEquals(List.of(ID_A + "|home|o"), nextEvent(Geofence.GEOFENCE_TRANSITION_ENTER));

        // About 11 m from the centre, so only the inner geofence changes state; the outer one is
        // already inside.
        GeofencingApi.moveTo(mApplication, location(LAT + 0.0001, LNG));
        assertEquals(List.of(ID_A + "|home|i"), nextEvent(Geofence.GEOFENCE_TRANSITION_ENTER));

        // Leaving home and arriving at work gives two events, and the stub sends exits before
        // enters. Ids keep the order in which they were added, so "i" comes before "o".
        GeofencingApi.moveTo(mApplication, location(LAT, LNG + 0.1));
        assertEquals(List.of(ID_A + "|home|i", ID_A + "|home|o"), nextEvent(Geofence.GEOFENCE_TRANSITION_EXIT));
        assertEquals(List.of(ID_A + "|work|i", ID_A + "|work|o"), nextEvent(Geofence.GEOFENCE_TRANSITION_ENTER));
    }

    @Test
    public void unregisterRemovesTheGeofences()
    {
        runNextStartedService(GeofenceService.class);
        mBridge.unregister("{\"i\":\"" + ID_A + "\"}");
        // Runs the GeofenceService that unregister queued, so that A's geofences are taken away.
        runNextStartedService(GeofenceService.class);
        GeofencingApi.moveTo(mApplication, location(LAT, LNG));

        // No geofence is left, so a fix right at home starts no service.
        assertNull(shadowOf(mApplication).getNextStartedService());
    }

    @Test
    public void withoutLocationPermissionNoGeofenceIsAdded()
    {
        // Denied before the queued GeofenceService runs.
        shadowOf(mApplication).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        runNextStartedService(GeofenceService.class);

        GeofencingApi.moveTo(mApplication, location(LAT, LNG));

        assertNull(shadowOf(mApplication).getNextStartedService());
    }

    @Test
    public void transitionsAreReportedToTheRegistrationsServer() throws Exception
    {
        runNextStartedService(GeofenceService.class);
        // At the centre both home geofences are entered at once, which gives one Intent listing
        // both ids.
        GeofencingApi.moveTo(mApplication, location(LAT, LNG));
        runNextStartedService(GeofenceIntentService.class);

        // Each id becomes its own request under the registration's endpoint, inner first, carrying
        // the token that A registered with.
        Uri inner = nextRequest();

        assertEquals("/a/intf/location/entered", inner.getPath());
        assertEquals(ID_A + "|home|i", inner.getQueryParameter("place"));
        assertEquals(LAT, new JSONObject(inner.getQueryParameter("location")).getDouble("latitude"), 1e-9);
        assertEquals("phone-a", inner.getQueryParameter("device"));
        assertEquals(DNI, inner.getQueryParameter("dni"));
        assertEquals("Android", inner.getQueryParameter("platform"));
        assertNotNull(Long.valueOf(inner.getQueryParameter("timestamp")));
        assertEquals("token-a", inner.getQueryParameter("access_token"));
        assertEquals(ID_A + "|home|o", nextRequest().getQueryParameter("place"));

        // 0.01° north is about 1.1 km, which is outside both home radii, so both are exited.
        GeofencingApi.moveTo(mApplication, location(LAT + 0.01, LNG));
        runNextStartedService(GeofenceIntentService.class);

        assertEquals("/a/intf/location/exited", nextRequest().getPath());
    }

    @Test
    public void locationSwitchedOffAndUnknownRegistrationsReportNothing() throws Exception
    {
        runNextStartedService(GeofenceService.class);
        // The stub drops every geofence and sends the GEOFENCE_NOT_AVAILABLE error instead of a
        // transition.
        GeofencingApi.switchLocationOff(mApplication);
        runNextStartedService(GeofenceIntentService.class);

        assertEquals("not Available", ShadowLog.getLogsForTag(GeofenceIntentService.TAG).get(0).msg);

        // reports go out in order: the first to arrive is the last one, so none went before it
        mBridge.reportLocation("c".repeat(34) + "|home|i", "entered", location(LAT, LNG));
        mBridge.reportLocation(ID_B + "|home|i", "entered", location(LAT, LNG));

        Uri request = nextRequest();

        assertEquals(ID_B + "|home|i", request.getQueryParameter("place"));
        // B registered without a token, so its report carries no access_token.
        assertNull(request.getQueryParameter("access_token"));
    }

    @Test
    public void reportLocationWithoutKeyGoesToEveryRegistration() throws Exception
    {
        // A BridgeCommander built on the Application, not the page's instance, still reaches both
        // registrations, so they are not held per instance. A null key sends to each registration
        // in registration order, B then A.
        new BridgeCommander(mApplication).reportLocation(null, "update", location(LAT, LNG));

        assertEquals("/b/intf/location/update", nextRequest().getPath());
        assertEquals("/a/intf/location/update", nextRequest().getPath());
    }
}
