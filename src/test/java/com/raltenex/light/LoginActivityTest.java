/*
 * Drives the login screen in Robolectric against the app's server and checks how a stored session
 * decides where the app starts. Each test builds its own state: it either writes a session
 * straight through UserSession or signs in with a phone and password pair. The session lives in
 * the "UserSession" shared preferences, so the expiry test edits the "expires" key there directly.
 * Asynchronous server replies are awaited with waitFor rather than asserted at once.
 */
package com.raltenex.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import com.raltenex.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void startsOnTheDashboardWithAStoredSession() {
        new UserSession(app).saveSession("9000000001", "Asha Rao", "token", "id1");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(DashboardActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logsInAndStoresTheSession() {
        // signIn finishes on the dashboard, so the session read back must hold the full name the
        // server returned for this phone.
        DashboardActivity dashboard = signIn("9000000001", "secret1");
        SessionData session = new UserSession(dashboard).getSessionData();
        assertEquals("Asha Rao", session.getFullName());
        assertEquals("9000000001", session.getUsername());
    }

    @Test
    public void showsFieldErrorsAndARefusedPassword() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        EditText phone = login.findViewById(R.id.etMobileNumber);
        EditText password = login.findViewById(R.id.etLoginPassword);
        // Each click validates the fields in order: phone first, then password, so one error
        // appears per press until both are filled.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Username cannot be empty", phone.getError().toString());
        phone.setText("9000000001");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Password cannot be empty", password.getError().toString());
        password.setText("wrong");
        login.findViewById(R.id.btnLogin).performClick();
        // The refusal arrives from the server asynchronously, so the error is polled;
        // String.valueOf turns a still-null error into "null" instead of throwing.
        waitFor(() -> "Password is not valid".equals(String.valueOf(password.getError())));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aSessionLastsSevenDaysUntilCleared() {
        UserSession session = new UserSession(app);
        session.saveSession("9000000001", "Asha Rao", "token", "id1");
        // Expiry is stored as an absolute epoch time in milliseconds, so subtracting now gives the
        // time left.
        long left = app.getSharedPreferences("UserSession", Context.MODE_PRIVATE).getLong("expires", 0) - System.currentTimeMillis();
        // Seven days is 7 × 24 × 3600 × 1000 = 604,800,000 ms; the lower bound of 604,790,000
        // leaves 10 seconds for the time between saving and reading.
        assertTrue(left > 604790000L && left <= 604800000L);
        session.clearSession();
        assertFalse(session.isSessionValid());

        session.saveSession("9000000001", "Asha Rao", "token", "id1");
        // Moving expiry 1 ms into the past makes the saved session count as expired without
        // waiting.
        app.getSharedPreferences("UserSession", Context.MODE_PRIVATE).edit().putLong("expires", System.currentTimeMillis() - 1).commit();
        assertNull(session.getSessionData());
        // With the session expired, the login screen stays open and starts nothing.
        assertNull(shadowOf(Robolectric.setupActivity(LoginActivity.class)).getNextStartedActivity());
    }
}
