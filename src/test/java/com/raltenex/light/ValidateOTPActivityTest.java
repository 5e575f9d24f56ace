/*
 * Tests OTP validation and resending. The screen reads its mode from the "action" extra and the
 * phone from the "phone" extra. open() builds the screen from those two extras, while the first
 * test reuses the intent that registration produces. The correct OTP comes from otpFor after the
 * server has issued it, and success is seen as a DashboardActivity start together with a stored
 * session.
 */
package com.raltenex.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.raltenex.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ValidateOTPActivityTest extends AppTest {

    /**
     * Both extras are always set, so an empty string, not a missing extra, is what leaves the
     * phone field empty.
     */
    private static ValidateOTPActivity open(String action, String phone) {
        Intent intent = new Intent().putExtra("action", action).putExtra("phone", phone);
        return Robolectric.buildActivity(ValidateOTPActivity.class, intent).setup().get();
    }

    @Test
    public void validatesTheOtpOfANewUser() {
        Intent intent = RegisterActivityTest.register("Vikram Sethi", "9100000002");
        ValidateOTPActivity validate = Robolectric.buildActivity(ValidateOTPActivity.class, intent).setup().get();
        // The phone from the registration intent is filled in before the user types anything.
        assertEquals("9100000002", ((EditText) validate.findViewById(R.id.etMobileNumber)).getText().toString());
        type(validate, R.id.etOTP, otpFor("9100000002"));
        validate.findViewById(R.id.btnOtpValidation).performClick();
        // A correct OTP logs the new user in and moves on to the dashboard.
        assertEquals(DashboardActivity.class.getName(), awaitStarted(validate).getComponent().getClassName());
        assertEquals("Vikram Sethi", new UserSession(validate).getSessionData().getFullName());
    }

    @Test
    public void refusesEmptyFieldsAndAWrongOtp() {
        ValidateOTPActivity validate = open("VALIDATE", "");
        EditText phone = validate.findViewById(R.id.etMobileNumber);
        EditText otp = validate.findViewById(R.id.etOTP);
        // As on the other screens, each click reports only the first empty field: phone, then OTP.
        validate.findViewById(R.id.btnOtpValidation).performClick();
        assertEquals("Mobile Number cannot be empty", phone.getError().toString());
        phone.setText("9000000001");
        validate.findViewById(R.id.btnOtpValidation).performClick();
        assertEquals("OTP cannot be empty", otp.getError().toString());
        // "0000" is not the OTP issued for this phone, and the server's refusal arrives
        // asynchronously.
        otp.setText("0000");
        validate.findViewById(R.id.btnOtpValidation).performClick();
        waitFor(() -> "Invalid OTP!".equals(String.valueOf(otp.getError())));
    }

    @Test
    public void resendIssuesANewOtpAndReopensForValidation() {
        ValidateOTPActivity resend = open("RESEND", "9000000005");
        // In RESEND mode the resend button is shown.
        assertEquals(View.VISIBLE, resend.findViewById(R.id.btnResendOTP).getVisibility());
        resend.findViewById(R.id.btnResendOTP).performClick();
        Intent next = awaitStarted(resend);
        assertEquals(ValidateOTPActivity.class.getName(), next.getComponent().getClassName());
        // Resending reopens this screen in VALIDATE mode with the same phone.
        assertEquals("VALIDATE", next.getStringExtra("action"));
        assertEquals("9000000005", next.getStringExtra("phone"));
        assertNotNull(otpFor("9000000005"));
    }
}
