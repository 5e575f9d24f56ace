/*
 * Covers registration: field checks, the terms dialog, the buttons that lead to other screens, and
 * a click limit that makes the app quit. register() is shared with ValidateOTPActivityTest, which
 * continues from the intent it returns. Server effects are read through awaitOutput and otpFor
 * after the asynchronous request completes. The quit test swaps in a SecurityManager so that a
 * call to System.exit surfaces as an exception the test can catch; it restores the previous
 * manager in a finally block.
 */
package com.raltenex.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.raltenex.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class RegisterActivityTest extends AppTest {

    /** Registers a new user and gives the intent of the screen that opens next. */
    static Intent register(String name, String phone) {
        // Only name, phone and the accepted terms box are filled, which is all registration asks
        // for before it opens OTP validation.
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        type(register, R.id.etFullName, name);
        type(register, R.id.etMobileNumber, phone);
        ((CheckBox) register.findViewById(R.id.chkAccept)).setChecked(true);
        register.findViewById(R.id.btnRegister).performClick();
        return awaitStarted(register);
    }

    @Test
    public void registersAndOpensOtpValidation() throws Exception {
        Intent next = register("Nisha Verma", "9100000001");
        assertEquals(ValidateOTPActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("VALIDATE", next.getStringExtra("action"));
        assertEquals("9100000001", next.getStringExtra("phone"));
        // awaitOutput returns the printed line that starts with "STORED user ", which is why the
        // JSON is parsed after cutting off that prefix.
        String user = awaitOutput("STORED user", "\"phone\":\"9100000001\"");
        assertTrue(user.contains("Nisha Verma"));
        // The stored password must be at least 20 characters long, even though the form asked for
        // none.
        assertTrue(new JSONObject(user.substring("STORED user ".length())).getString("password").length() >= 20);
        // Registering also creates an OTP for the phone, which otpFor reads back.
        assertNotNull(otpFor("9100000001"));
    }

    @Test
    public void checksTheFieldsTheTermsAndAKnownPhone() {
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        EditText name = register.findViewById(R.id.etFullName);
        EditText phone = register.findViewById(R.id.etMobileNumber);
        // Clicks check name, then phone presence, then phone format, then the terms box, each
        // stopping at the first failure.
        register.findViewById(R.id.btnRegister).performClick();
        assertEquals("Full Name cannot be empty", name.getError().toString());
        name.setText("Asha Rao");
        register.findViewById(R.id.btnRegister).performClick();
        assertEquals("Mobile Number cannot be empty", phone.getError().toString());
        // "90000" is non-empty but too short to pass the mobile number format check.
        phone.setText("90000");
        register.findViewById(R.id.btnRegister).performClick();
        assertEquals("Not a valid mobile number", phone.getError().toString());
        phone.setText("9000000001");
        register.findViewById(R.id.btnRegister).performClick();
        // An unchecked terms box opens the terms dialog instead of submitting.
        assertEquals("Terms & Conditions", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ((CheckBox) register.findViewById(R.id.chkAccept)).setChecked(true);
        register.findViewById(R.id.btnRegister).performClick();
        // 9000000001 already exists, and the server's refusal is shown as an asynchronous phone
        // error.
        waitFor(() -> "Mobile number already registered!".equals(String.valueOf(phone.getError())));
    }

    @Test
    public void theTermsLinkAndTheButtonsLeadOn() {
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        register.findViewById(R.id.tvAcceptPolicy).performClick();
        assertEquals("Terms & Conditions", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Each button starts an activity at once, so getNextStartedActivity reads them in the
        // order they were pressed.
        register.findViewById(R.id.btnRegisterLogin).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        register.findViewById(R.id.btnValidateOTP).performClick();
        assertEquals("VALIDATE", shadowOf(register).getNextStartedActivity().getStringExtra("action"));
        register.findViewById(R.id.btnResendOTP).performClick();
        Intent resend = shadowOf(register).getNextStartedActivity();
        assertEquals(ValidateOTPActivity.class.getName(), resend.getComponent().getClassName());
        assertEquals("RESEND", resend.getStringExtra("action"));
        // Three buttons were pressed but the stored total is 1; the quit test shows that resend
        // clicks are the ones that build this count.
        assertEquals(1, new ClickCounter(register).getTotalClicks());
    }

    @Test
    public void bothScreensQuitPastTheirStoredClicks() {
        SecurityManager before = System.getSecurityManager();
        // Every permission check is allowed so that the test can restore the old manager, while
        // checkExit turns System.exit into a SecurityException.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
            // Eight resend clicks are stored, so the next RegisterActivity quits while it is being
            // set up; the count survives across activity instances.
            for (int i = 0; i < 8; i++) register.findViewById(R.id.btnResendOTP).performClick();
            assertQuits(() -> Robolectric.setupActivity(RegisterActivity.class));

            ValidateOTPActivity validate = Robolectric.buildActivity(ValidateOTPActivity.class,
                    new Intent().putExtra("action", "VALIDATE")).setup().get();
            // Seven validation clicks pass, and the eighth triggers the quit.
            for (int i = 0; i < 7; i++) validate.findViewById(R.id.btnOtpValidation).performClick();
            assertQuits(() -> validate.findViewById(R.id.btnOtpValidation).performClick());
            // The activity is also finishing once it has quit.
            assertTrue(validate.isFinishing());
        } finally {
            System.setSecurityManager(before);
        }
    }

    /**
     * Passes only when the action ends with System.exit. If it returns normally, fail throws an
     * AssertionError, which is an Error and so escapes the catch. The exception thrown inside
     * activity code may arrive wrapped, so the cause chain is walked until it reaches the
     * SecurityException or runs out. A missing "exit" message then fails the test.
     */
    private static void assertQuits(Runnable action) {
        try {
            action.run();
            fail("did not quit");
        } catch (RuntimeException e) {
            Throwable cause = e;
            while (!(cause instanceof SecurityException) && cause.getCause() != null) cause = cause.getCause();
            assertEquals("exit", cause.getMessage());
        }
    }
}
