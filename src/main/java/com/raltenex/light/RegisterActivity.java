/*
 * Collects a name and a ten-digit mobile number, checks them and the terms box, then posts a
 * registration carrying a random password and moves to ValidateOTPActivity in VALIDATE mode with
 * the phone. Other buttons lead to login, to OTP validation without a phone, or to an OTP resend,
 * the last adding to ClickCounter. onCreate heads to the dashboard when a session is valid and
 * ends the process once more than seven clicks are stored.
 */
package com.raltenex.light;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.R;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends android.support.v7.app.AppCompatActivity {

    private String baseUrl = System.getProperty("light.api.url", "https://ccc.appsite.example/API");
    private String registerUrl = baseUrl + "/v1/users";
    private String name;
    private String phone;
    private ProgressDialog progressDialog;
    private UserSession session;
    private EditText phoneField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private EditText nameField;
    private CheckBox acceptCheckBox;
    /**
     * Uses the same preferences file and key as ValidateOTPActivity's counter, so clicks on either
     * screen add to one total.
     */
    private ClickCounter clickCounter;

    private void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Signing Up.. Please wait...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void navigateToDashboard() {
        Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The phone and VALIDATE action let the OTP screen prefill the number and reveal the code
     * field and validate button.
     */
    private void navigateToValidate() {
        Intent intent = new Intent(getApplicationContext(), ValidateOTPActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("phone", phone);
        bundle.putString("action", "VALIDATE");
        intent.putExtras(bundle);

        startActivity(intent);
        finish();
    }

    private void register() {
        showProgress();
        // Random password for the new account; sign-in continues through OTP validation
        String otpGenerated = new BigInteger(130, new SecureRandom()).toString(32);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", phone);
            jsonObject.put("password", otpGenerated);
            jsonObject.put("password_confirmation", otpGenerated);
            jsonObject.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        com.android.volley.toolbox.JsonObjectRequest jsonObjectRequest = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.POST, registerUrl, jsonObject, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                try {
                    // Any reply with success false is shown on the phone field as an
                    // already-registered number; a reply without a success key throws and lands in
                    // the catch below as Registration Failed.
                    if (response.getBoolean("success")) {
                        navigateToValidate();
                    } else {
                        if (!response.getBoolean("success")) {
                            phoneField.setError("Mobile number already registered!");
                            phoneField.requestFocus();
                        } else {
                            Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    phoneField.setError("Registration Failed");
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                progressDialog.dismiss();
                // The error's text is placed on the phone field so the user sees why the call
                // failed.
                phoneField.setError(error.toString());
                phoneField.requestFocus();
            }
        });
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Checks in order: name empty, phone empty, phone exactly ten digits, terms box ticked; only
     * the first failure is shown. E.g. "98765 43210" fails the digit pattern because trim only
     * strips the ends, not the inner space.
     */
    private boolean validateInput() {
        boolean valid = false;
        if ("".equals(name)) {
            nameField.setError("Full Name cannot be empty");
            nameField.requestFocus();

        } else if ("".equals(phone)) {
            phoneField.setError("Mobile Number cannot be empty");
            phoneField.requestFocus();

        } else if (!Pattern.matches("\\d{10}", phone)) {
            phoneField.setError("Not a valid mobile number");
            phoneField.requestFocus();

        } else if (!acceptCheckBox.isChecked()) {
            // OK has no listener, so it just closes the dialog; valid stays false and register
            // does not run.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Terms & Conditions");
            builder.setMessage("Please read terms and conditions and accept it before registering.");
            builder.setPositiveButton("OK", null);
            builder.show();
        } else {
            valid = true;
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
        if (clickCounter.getTotalClicks() > 7) {
            finish();
            // With eight or more stored clicks the process ends right after finish; ClickCounter
            // has no way to lower the total, so every later launch of this screen ends the same
            // way.
            System.exit(0);
        }
        setContentView(R.layout.activity_register);
        phoneField = (EditText) findViewById(R.id.etMobileNumber);
        passwordField = (EditText) findViewById(R.id.etPassword);
        confirmPasswordField = (EditText) findViewById(R.id.etConfirmPassword);
        nameField = (EditText) findViewById(R.id.etFullName);
        acceptCheckBox = (CheckBox) findViewById(R.id.chkAccept);

        TextView acceptPolicy = (TextView) findViewById(R.id.tvAcceptPolicy);
        Button registerLoginButton = (Button) findViewById(R.id.btnRegisterLogin);
        Button registerButton = (Button) findViewById(R.id.btnRegister);

        Button validateOtpButton = (Button) findViewById(R.id.btnValidateOTP);
        Button resendOtpButton = (Button) findViewById(R.id.btnResendOTP);

        acceptPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                builder.setTitle("Terms & Conditions");
                builder.setMessage("Loading...................");
                // The terms page loads into a WebView used as the dialog's body, shown with the
                // loading message above it.
                WebView wv = new WebView(getApplicationContext());
                wv.loadUrl("https://www.appsite.example/index.php/Home/policy");
                builder.setPositiveButton("OK", null);
                builder.setView(wv);
                builder.show();
            }
        });

        registerLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Opens the OTP screen in VALIDATE mode with no phone extra, so its phone field starts
        // empty and must be typed.
        validateOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, ValidateOTPActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("action", "VALIDATE");
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        });

        resendOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each resend request counts toward the shared limit before the OTP screen opens
                // in RESEND mode.
                clickCounter.increment();
                Intent intent = new Intent(RegisterActivity.this, ValidateOTPActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("action", "RESEND");
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are read at click time; the phone is lower-cased and trimmed, the name
                // only trimmed.
                phone = phoneField.getText().toString().toLowerCase().trim();
                name = nameField.getText().toString().trim();
                if (validateInput()) {
                    register();
                }
            }
        });

    }
}
