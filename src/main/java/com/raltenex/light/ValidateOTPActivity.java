/*
 * Validates or re-requests a one-time code for a phone number in a mode set by the action extra:
 * VALIDATE reveals the code field and validate button, RESEND reveals the resend button.
 * Validation posts phone and code and, on success, saves the returned session and opens the
 * dashboard; resend posts the phone and, on success, restarts this activity in VALIDATE mode. Both
 * buttons add to the ClickCounter shared with RegisterActivity and end the process once the stored
 * total passes fifteen.
 */
package com.raltenex.light;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidateOTPActivity extends android.support.v7.app.AppCompatActivity {

    private String baseUrl = System.getProperty("light.api.url", "https://ccc.appsite.example/API");
    private String validateUrl = baseUrl + "/v1/users/validateOTP";
    private String resendUrl = baseUrl + "/v1/users/resendOTP";
    private String otp;
    private String phone;
    private UserSession session;
    private ClickCounter clickCounter;
    private ProgressDialog progressDialog;
    private EditText phoneField;
    private EditText otpField;
    /**
     * Empty by default; replaced by the action extra whenever extras exist.
     */
    private String action = "";
    private TextView titleView;

    private void navigateToDashboard() {
        Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The same logging-in message is shown for both validation and resend.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Logging In.. Please wait...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Sends the code under the otp_generated key; a success reply must hold user.name, user._id
     * and token, which go to saveSession before the dashboard opens.
     */
    private void validateOtp() {
        showProgress();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", phone);
            jsonObject.put("otp_generated", otp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        com.android.volley.toolbox.JsonObjectRequest jsonObjectRequest = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.POST, validateUrl, jsonObject, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                try {
                    if (response.getBoolean("success")) {
                        JSONObject userData = response.getJSONObject("user");
                        session.saveSession(phone, userData.getString("name"), response.getString("token"), userData.getString("_id"));
                        navigateToDashboard();
                    } else {
                        otpField.setError("Invalid OTP!");
                        otpField.requestFocus();
                    }
                } catch (JSONException e) {
                    // A success reply missing any expected key is reported only by toast, and no
                    // session is saved.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error on JSON", Toast.LENGTH_SHORT).show();
                }

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                progressDialog.dismiss();
                // Volley's message is toasted and the code is marked invalid whatever the cause of
                // the failure.
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                otpField.setError("Invalid OTP!");
                otpField.requestFocus();
            }
        });
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    private void resendOtp() {
        showProgress();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        com.android.volley.toolbox.JsonObjectRequest jsonObjectRequest = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.POST, resendUrl, jsonObject, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                try {
                    if (response.getBoolean("success")) {
                        // Reuses the intent that started this activity; putExtras overwrites its
                        // action and phone with VALIDATE and the number just sent, so the
                        // restarted screen shows the code field with the phone filled in.
                        finish();
                        Intent intent = getIntent();
                        Bundle bundle = new Bundle();
                        bundle.putString("action", "VALIDATE");
                        bundle.putString("phone", phone);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        // Rejected or failed resends are reported on the code field.
                        otpField.setError("Invalid OTP!");
                        otpField.requestFocus();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                progressDialog.dismiss();
                otpField.setError("Invalid OTP!");
                otpField.requestFocus();
            }
        });
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Used before validation: phone must be non-empty first, then the code.
     */
    private boolean validateInput() {
        boolean valid = false;
        if ("".equals(phone)) {
            phoneField.setError("Mobile Number cannot be empty");
            phoneField.requestFocus();

        } else if ("".equals(otp)) {
            otpField.setError("OTP cannot be empty");
            otpField.requestFocus();
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Resend needs only a non-empty phone.
     */
    private boolean validatePhone() {
        boolean valid = true;
        if ("".equals(phone)) {
            phoneField.setError("Mobile Number cannot be empty");
            phoneField.requestFocus();
            valid = false;
        }
        return valid;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new UserSession(getApplicationContext());
        clickCounter = new ClickCounter(getApplicationContext());

        // The dashboard is started, but the rest of onCreate still runs.
        if (session.isSessionValid()) {
            navigateToDashboard();
        }
        // Quit once the stored click count is over the limit
        if (clickCounter.getTotalClicks() > 15) {
            finish();
            System.exit(0);
        }
        setContentView(R.layout.activity_validate_otp);
        phoneField = (EditText) findViewById(R.id.etMobileNumber);
        otpField = (EditText) findViewById(R.id.etOTP);
        titleView = (TextView) findViewById(R.id.tvTitle);
        Button registerLoginButton = (Button) findViewById(R.id.btnLoginRegister);

        Button validateButton = (Button) findViewById(R.id.btnOtpValidation);
        Button resendButton = (Button) findViewById(R.id.btnResendOTP);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The phone extra may be absent, e.g. from RegisterActivity's validate button, which
            // leaves the field empty.
            phoneField.setText(extras.getString("phone"));
            action = extras.getString("action");

            // Any intent with extras must carry an action, since equals is called on it; the two
            // checks are independent, and any other value leaves both sets of controls as the
            // layout has them.
            if (action.equals("RESEND")) {
                resendButton.setVisibility(View.VISIBLE);
                titleView.setText("RESEND OTP");
            }

            if (action.equals("VALIDATE")) {
                otpField.setVisibility(View.VISIBLE);
                validateButton.setVisibility(View.VISIBLE);
                titleView.setText("VALIDATE OTP");

            }
        }


        // Returns to registration and ends this screen.
        registerLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ValidateOTPActivity.this, RegisterActivity.class);
                startActivity(intent);
                finish();
            }
        });

        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click counts before input is checked, so empty or rejected attempts count
                // too; with 15 stored, this click makes 16 and the process exits before any
                // request is sent.
                clickCounter.increment();
                if (clickCounter.getTotalClicks() > 15) {
                    finish();
                    System.exit(0);
                }
                // Fields are read at click time; the phone is lower-cased and trimmed, the code
                // only trimmed.
                phone = phoneField.getText().toString().toLowerCase().trim();
                otp = otpField.getText().toString().trim();
                if (validateInput()) {
                    validateOtp();
                }
            }
        });
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same limit as validation, drawn from one shared total.
                clickCounter.increment();
                if (clickCounter.getTotalClicks() > 15) {
                    finish();
                    System.exit(0);
                }
                phone = phoneField.getText().toString().toLowerCase().trim();
                // The code is read here too, though resend checks and sends only the phone.
                otp = otpField.getText().toString().trim();
                if (validatePhone()) {
                    resendOtp();
                }
            }
        });


    }
}
