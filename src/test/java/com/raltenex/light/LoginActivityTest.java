package com.raltenex.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.raltenex.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTest {

    @Test
    public void logsInAndStoresTheSession() {
        DashboardActivity dashboard = signIn("9000000001", "secret1");
        SessionData session = new UserSession(dashboard).getSessionData();
        assertEquals("Asha Rao", session.getFullName());
        assertEquals("9000000001", session.getUsername());
    }
}
