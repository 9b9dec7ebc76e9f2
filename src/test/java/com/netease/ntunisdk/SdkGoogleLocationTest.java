/*
 * Drives the location plug-in through UniSDK on Robolectric, with a MockWebServer on loopback
 * standing in for the LBS server. Each test grants or refuses location permission and sends one
 * JSON call through ntExtendFunc. It then feeds the shadow LocationManager a network fix and pumps
 * the plug-in's worker looper and the main looper until exactly one answer reaches the extend-func
 * listener. The tests read that answer, and for the server-bound methods they also read the
 * request the mock server recorded. This covers the fix itself, the nearby and request-info
 * methods, generic LBS paths, a refused permission and a four-second timeout.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SdkGoogleLocationTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * A CopyOnWriteArrayList, so answer() can poll and remove entries while the listener adds them
     * from whichever thread the plug-in answers on.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private final MockWebServer lbs = new MockWebServer();
    private SdkBase uni;

    @Before
    public void startUniSdk() throws Exception {
        // Port 0 lets the OS choose a free port, so the URL must be read back from lbs.url("/")
        // when the config is built.
        lbs.start(InetAddress.getByName("127.0.0.1"), 0);
        // The game id, UIN and token set here are the values the tests later expect in the LBS
        // query string, the user object and the X-LBS-TOKEN header.
        SdkMgr.init(activity, "{\"plugins\":[\"SdkGoogleLocation\"],\"JF_GAMEID\":\"hyxd\",\"UIN\":\"u1\","
                + "\"UNISDK_LBS_URL\":\"" + lbs.url("/") + "\",\"X-LBS-TOKEN\":\"t0k\"}");
        uni = SdkMgr.getInst();
        uni.setExtendFuncListener(answers::add, 1);
        uni.ntInit(null);
        // The simulated fixes use NETWORK_PROVIDER, so that provider must be enabled for the
        // plug-in's listener to receive them.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void stopServer() throws Exception {
        lbs.shutdown();
    }

    private LocationManager locationManager() {
        return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    private void grantLocation() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Calls the plug-in and lets its worker, then the main thread, run what they have. */
    private void ask(String json) {
        uni.ntExtendFunc(json);
        // The worker looper is idled first because it may post follow-up work to the main looper;
        // idling them in the other order could leave that work queued.
        shadowOf(HandlerThreadUtil.getWorkerThread().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the worker and the main thread until the plug-in answers (2 s at most). */
    private JSONObject answer() throws Exception {
        // Stops as soon as any answer arrives. The assertEquals after the loop then fails both
        // when nothing arrived and when more than one answer came.
        for (int i = 0; i < 200 && answers.isEmpty(); i++) {
            shadowOf(HandlerThreadUtil.getWorkerThread().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, answers.size());
        // Removing the answer leaves the list empty, so a second call() in the same test waits for
        // its own answer rather than returning the first one.
        return new JSONObject(answers.remove(0));
    }

    /** Calls the plug-in, and gives the device a network fix at lat/lng once it listens. */
    private JSONObject call(String json, double lat, double lng) throws Exception {
        ask(json);
        // Accuracy 30 m and the current time give a plausible, fresh network fix. It is simulated
        // after ask() so that the plug-in is already listening when it arrives.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(30);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(fix);
        return answer();
    }

    @Test
    public void getLocationAnswersTheDevicesFix() throws Exception {
        grantLocation();

        // Without a mocked server, getLocation answers with the fix alone. The nested android
        // object carries the longitude under "log" and the provider's name.
        JSONObject answer = call("{\"methodId\":\"getLocation\"}", 25.03, 121.56);

        assertEquals("getLocation", answer.getString("methodId"));
        JSONObject location = answer.getJSONObject("location");
        assertEquals(25.03, location.getDouble("lat"), 1e-9);
        assertEquals(121.56, location.getJSONObject("android").getDouble("log"), 1e-9);
        assertEquals("network", location.getJSONObject("android").getString("provider"));
    }

    @Test
    public void getNearbyPostsTheFixWifiAndUserToTheLbsServerAndAddsDistances() throws Exception {
        grantLocation();
        // A single fake Wi-Fi access point, whose BSSID the test expects to see first in the
        // POSTed body's wifi array.
        ScanResult ap = new ScanResult();
        ap.BSSID = "00:11:22:33:44:55";
        ap.SSID = "cafe";
        ap.level = -60;
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Collections.singletonList(ap));
        // One neighbour 0.01 degrees of latitude north of the device, at 25.04 against 25.03.
        lbs.enqueue(new MockResponse().setBody("{\"results\":[{\"uid\":\"u2\",\"location\":{\"lat\":25.04,\"log\":121.56}}]}"));

        JSONObject answer = call("{\"methodId\":\"getNearby\",\"distance\":500,\"limit\":20}", 25.03, 121.56);

        RecordedRequest request = lbs.takeRequest();
        assertEquals("POST", request.getMethod());
        // Pins the exact query order for getNearby: the call's own distance and limit first, then
        // gameid, then the fix's lat and log.
        assertEquals("/v1/neighbor?distance=500&limit=20&gameid=hyxd&lat=25.03&log=121.56", request.getPath());
        assertEquals("t0k", request.getHeader("X-LBS-TOKEN"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("00:11:22:33:44:55", body.getJSONArray("wifi").getJSONObject(0).getString("bssid"));
        assertEquals("u1", body.getJSONObject("user").getString("uid"));
        assertEquals(25.03, body.getJSONObject("location").getJSONObject("android").getDouble("lat"), 1e-9);
        assertEquals("getNearby", answer.getString("methodId"));
        double distance = answer.getJSONArray("results").getJSONObject(0).getDouble("distance");
        // The plug-in adds a distance in metres to each result. 0.01 degrees of latitude on an
        // Earth of mean radius 6,371 km is about 2π·6,371,000/360·0.01 ≈ 1,112 m, so the accepted
        // window is 1100 to 1125.
        assertTrue("distance " + distance, distance > 1100 && distance < 1125);
    }

    @Test
    public void getNearbyReqInfoAndGetReqInfoAnswerTheRequestInsteadOfSendingIt() throws Exception {
        grantLocation();

        JSONObject nearby = call("{\"methodId\":\"getNearbyReqInfo\",\"distance\":500}", 25.03, 121.56);
        JSONObject other = call("{\"methodId\":\"getReqInfo\"}", 25.03, 121.56);

        // The request-info variant builds the same neighbor URL but puts lat and log before
        // gameid, and it leaves out limit because the call gave none.
        assertEquals(lbs.url("/") + "v1/neighbor?distance=500&lat=25.03&log=121.56&gameid=hyxd", nearby.getString("reqUrl"));
        assertEquals("u1", nearby.getJSONObject("user").getString("uid"));
        assertEquals(25.03, nearby.getJSONObject("location").getJSONObject("android").getDouble("lat"), 1e-9);
        assertTrue(nearby.has("wifi"));
        assertEquals("getReqInfo", other.getString("methodId"));
        // getReqInfo is pinned to this path as written, and its query carries no extra parameters
        // from the call.
        assertEquals(lbs.url("/") + "v1/xxxxxx?lat=25.03&log=121.56&gameid=hyxd", other.getString("reqUrl"));
        // Both calls answered with the URL and body they would have used, and the server saw zero
        // requests.
        assertEquals(0, lbs.getRequestCount());
    }

    @Test
    public void anotherLbsMethodPostsToItsOwnPath() throws Exception {
        grantLocation();
        lbs.enqueue(new MockResponse().setBody("{\"code\":0}"));

        // For a method id with no special handling, the test expects the plug-in to POST to
        // /v1/<methodId>. Here that is report, with the call's own fields in the body.
        JSONObject answer = call("{\"methodId\":\"report\",\"tag\":\"lbs\",\"note\":\"hi\"}", 25.03, 121.56);

        RecordedRequest request = lbs.takeRequest();
        assertEquals("/v1/report?gameid=hyxd&lat=25.03&log=121.56", request.getPath());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("hi", body.getString("note"));
        assertEquals("report", body.getString("methodId"));
        // The answer is the server's body with the methodId added. No location or request data is
        // merged into it.
        assertEquals("{\"code\":0,\"methodId\":\"report\"}", answer.toString());
    }

    @Test
    public void aRefusedPermissionAnswersWithoutLocation() throws Exception {
        // No permission is granted here, so the call ends in a permission request instead of an
        // answer.
        ask("{\"methodId\":\"getLocation\"}");

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(answers.isEmpty());
        // Two DENIED results, one for each of the coarse and fine permissions, delivered through
        // UniSDK's permission-result hook as the platform would deliver them.
        uni.handleOnRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertEquals("{\"methodId\":\"getLocation\"}", answer().toString());
    }

    @Test
    public void noFixWithinFourSecondsAnswersWithoutLocation() throws Exception {
        grantLocation();
        ask("{\"methodId\":\"getLocation\"}");

        // 3.9 s of main-looper time with no fix gives no answer yet. The next 100 ms reaches the
        // four-second limit named in the test, and then the answer must arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        shadowOf(HandlerThreadUtil.getWorkerThread().getLooper()).idle();
        assertTrue(answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals("{\"methodId\":\"getLocation\"}", answer().toString());
        // After the timeout, the test expects no location request to remain registered on the
        // network provider.
        assertFalse(shadowOf(locationManager()).getLocationRequests(LocationManager.NETWORK_PROVIDER).iterator().hasNext());
    }
}
