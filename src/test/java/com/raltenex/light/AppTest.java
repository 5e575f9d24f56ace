/*
 * Base class for the Robolectric tests. It launches node on stubs/server.js with the seed users
 * and tag images, learns the port from the server's first line, and collects every later line in
 * serverOutput, where tests find what the server stored and the OTPs it sent. The static helpers
 * drive the app as a user would, running the main looper while replies come in, and call the API
 * directly as a second device. The server is started once per JVM and shared by every test class,
 * so serverOutput keeps growing across tests.
 */
package com.raltenex.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import com.raltenex.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the stand-in API server from stubs/ once on a free port, in UTC, points the app at it, and
 * does the host's part for the tests: typing, waiting for replies, permissions and a location.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The list is synchronized because the pump thread appends while test threads read; readers
     * still lock it to iterate.
     */
    static final List<String> serverOutput = Collections.synchronizedList(new ArrayList<String>());
    private static String apiUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        // apiUrl is static, so only the first test class starts the server; later classes only set
        // the property again.
        if (apiUrl == null) {
            // Port 0 lets the server choose a free port, which its first line reports as
            // "LISTENING <port>".
            ProcessBuilder builder = new ProcessBuilder("node", "stubs/server.js", "0", "stubs/seed-users.json", "stubs/tag_images");
            builder.environment().put("TZ", "UTC");
            final Process server = builder.redirectErrorStream(true).start();
            // The shutdown hook ends the node process when the JVM exits, and the daemon pump
            // thread does not keep the JVM alive.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            final BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream()));
            apiUrl = "http://127.0.0.1:" + reader.readLine().replace("LISTENING ", "");
            Thread pump = new Thread(() -> reader.lines().forEach(serverOutput::add));
            pump.setDaemon(true);
            pump.start();
        }
        System.setProperty("light.api.url", apiUrl);
    }

    /** The device plays any sound it is given. */
    @Before
    public void playAnySound() {
        // Every data source gets MediaInfo with a duration of 100 and a preparation delay of 0, so
        // shadowed MediaPlayers can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Runs the main looper until the condition holds, as the server's replies come in. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 s; each pass runs the work posted to the main looper, then sleeps 5
        // ms so background requests can finish.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The latest line of the server's output that holds every part, waiting for it. */
    static String awaitOutput(String... parts) {
        String[] found = new String[1];
        waitFor(() -> {
            // Iterating a synchronized list needs its lock held; scanning every line and keeping
            // the last match returns the newest one.
            synchronized (serverOutput) {
                for (String line : serverOutput) {
                    boolean all = true;
                    for (String part : parts) all &= line.contains(part);
                    if (all) found[0] = line;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The OTP that the server "sent" to the phone by SMS. */
    static String otpFor(String phone) {
        // Lines look like "OTP <phone> <code>", so the text after that prefix is the code.
        return awaitOutput("OTP " + phone + " ").substring(("OTP " + phone + " ").length());
    }

    /** Calls the server as another phone of the same app would. */
    static JSONObject api(String path, String token, JSONObject body) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST, and the token goes as the raw
        // Authorization value. The "\A" delimiter reads the whole reply; an error status makes
        // getInputStream throw an IOException instead.
        HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) connection.setRequestProperty("Authorization", token);
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    static String token(String phone, String password) throws Exception {
        return api("/v1/users/login", null, new JSONObject().put("phone", phone).put("password", password)).getString("token");
    }

    static android.support.v4.app.Fragment current(DashboardActivity dashboard) {
        // Idling the main looper first lets pending fragment transactions commit.
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /** Taps a grid cell as the user would. */
    static void tap(GridView grid, int position) {
        // The cell view is built straight from the adapter, with no recycled view.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static Intent awaitStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Logs in through LoginActivity and opens the dashboard it starts. */
    static DashboardActivity signIn(String phone, String password) {
        // The session is cleared first so that no earlier user's session is left when the login
        // runs.
        new UserSession(RuntimeEnvironment.getApplication()).clearSession();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.etMobileNumber, phone);
        type(login, R.id.etLoginPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
        Intent next = awaitStarted(login);
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
    }

    static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.CALL_PHONE);
    }

    static void giveLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The time is set to now; simulateLocation hands the location to the manager's registered
        // listeners.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).simulateLocation(location);
    }
}
