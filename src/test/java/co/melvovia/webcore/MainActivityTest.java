/*
 * Drives BridgeCommander as the page does, by taking the object MainActivity put on its WebView.
 * Every test starts the activity with a fixed ANDROID_ID and registers A (with token) then B
 * (without), so list positions are 0 for A and 1 for B. The static helpers and ids are shared with
 * GeofenceTest, which builds the same setup against a live HTTPS server.
 */
package co.melvovia.webcore;

import android.Manifest;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's calls, through the interface that MainActivity adds to its WebView. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * 34-character ids built from one repeated letter; "c".repeat(34) serves elsewhere as an id
     * that is never registered.
     */
    static final String ID_A = "a".repeat(34);
    static final String ID_B = "b".repeat(34);
    /**
     * Written as ANDROID_ID by start(). getStatus and check echo it as "dni", and location reports
     * send it as the dni parameter.
     */
    static final String DNI  = "dni-7f3a";

    private MainActivity    mActivity;
    private BridgeCommander mBridge;

    @Before
    public void setUp() throws Exception
    {
        mActivity = start();
        mBridge   = bridge(mActivity);
        mBridge.register(registration(ID_A, "phone", "https://localhost/a/", "token-a"));
        mBridge.register(registration(ID_B, "phone", "https://localhost/b/", null));
    }

    /** Starts the launcher Activity as Android does, on a device with a known ANDROID_ID. */
    static MainActivity start()
    {
        // Written before the activity is built, so anything that reads ANDROID_ID from then on
        // sees DNI.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DNI);

        // setup() runs create, start and resume, so onCreate has made the WebView and asked for
        // permission before this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView( MainActivity activity )
    {
        // onCreate passes the WebView to setContentView, so it is the only child of the content
        // frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static BridgeCommander bridge( MainActivity activity )
    {
        // The very object passed to addJavascriptInterface, looked up by the name the page uses.
        return (BridgeCommander) shadowOf(webView(activity)).getJavascriptInterface("BridgeCommander");
    }

    static String registration( String id, String device, String endpoint, String token ) throws Exception
    {
        // putOpt leaves "a" out when token is null, as for B, so a registration without token has
        // no "a" key at all.
        return new JSONObject().put("i", id).put("d", device).put("e", endpoint).putOpt("a", token).toString();
    }

    private String status( String id )
    {
        return mBridge.getStatus("{\"i\":\"" + id + "\"}");
    }

    @Test
    public void startLoadsThePageWithTheBridgeAndAsksForLocation()
    {
        assertEquals(mActivity.getString(R.string.start_url), shadowOf(webView(mActivity)).getLastLoadedUrl());
        assertTrue(webView(mActivity).getSettings().getJavaScriptEnabled());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                     shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);

        // Once the permission is granted, a second start must not ask again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void platformNameIsAndroid()
    {
        assertEquals("Android", mBridge.getPlatformName());
    }

    @Test
    public void registerAgainReplacesDeviceAndEndpoint() throws Exception
    {
        // Registering A again keeps its place (index 0) and count (2) and keeps token-a even
        // though this call has no "a". Only "d" and "e" change.
        mBridge.register(registration(ID_A, "tablet", "https://localhost/a2/", null));

        JSONArray registrations = mBridge.loadRegistrations();

        assertEquals(2, registrations.length());
        assertEquals("tablet", registrations.getJSONObject(0).getString("d"));
        assertEquals("https://localhost/a2/", registrations.getJSONObject(0).getString("e"));
        assertEquals("token-a", registrations.getJSONObject(0).getString("a"));
        assertEquals(ID_B, registrations.getJSONObject(1).getString("i"));
    }

    @Test
    public void statusAndCheckTellWhetherAnIdIsRegistered()
    {
        // The reply is JSON with "dni" and "s". "s" is true only for a registered id, and
        // unparsable input also gives false rather than an error.
        assertEquals("{\"dni\":\"" + DNI + "\",\"s\":true}", status(ID_A));
        assertEquals("{\"dni\":\"" + DNI + "\",\"s\":true}", mBridge.check("{\"i\":\"" + ID_B + "\"}"));
        assertEquals("{\"dni\":\"" + DNI + "\",\"s\":false}", status("c".repeat(34)));
        assertEquals("{\"dni\":\"" + DNI + "\",\"s\":false}", mBridge.check("not json"));
    }

    @Test
    public void unregisterDropsOnlyThatRegistration()
    {
        mBridge.unregister("{\"i\":\"" + ID_A + "\"}");

        assertTrue(status(ID_A).endsWith("false}"));
        assertTrue(status(ID_B).endsWith("true}"));
    }

    @Test
    public void updateStoresPlacesAndStartsGeofenceService() throws Exception
    {
        String places = "[{\"id\":\"home\",\"p\":[52.37,4.89],\"i\":50,\"o\":200}]";

        // B is stored second, so its places land at index 1. Update also queues GeofenceService,
        // which is not run here.
        mBridge.update("{\"i\":\"" + ID_B + "\",\"p\":" + places + "}");

        assertEquals(new JSONArray(places).toString(), mBridge.loadRegistrations().getJSONObject(1).getJSONArray("p").toString());
        assertEquals(GeofenceService.class.getName(),
                     shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
