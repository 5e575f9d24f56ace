/*
 * Signs the user in by phone and password: onCreate heads to the dashboard when a stored session
 * is valid, otherwise the login button reads the fields, validateInput checks them and login posts
 * them. A successful reply is stored through UserSession before the dashboard opens; a rejection
 * or a network error marks the password field.
 */
package com.raltenex.light;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.raltenex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends android.support.v7.app.AppCompatActivity {

    private String baseUrl = System.getProperty("light.api.url", "https://10.5.51.35:3000");
    private String loginUrl = baseUrl + "/v1/users/login";
    private String password;
    private String phone;
    private UserSession session;
    private ProgressDialog progressDialog;
    private EditText phoneField;
    private EditText passwordField;

    /**
     * finish drops this screen from the back stack, so going back from the dashboard does not
     * return to the login form.
     */
    private void navigateToDashboard() {
        Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * A new non-cancelable dialog is made per call; the listeners dismiss whichever one the field
     * holds when the reply arrives.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Logging In.. Please wait...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void login() {
        showProgress();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", phone);
            jsonObject.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        com.android.volley.toolbox.JsonObjectRequest jsonObjectRequest = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.POST, loginUrl, jsonObject, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                try {
                    // A success reply must carry user.name, user._id and a top-level token; a
                    // missing key throws JSONException, which is only printed, leaving the user
                    // here with no message.
                    if (response.getBoolean("success")) {
                        JSONObject userData = response.getJSONObject("user");
                        session.saveSession(phone, userData.getString("name"), response.getString("token"), userData.getString("_id"));
                        navigateToDashboard();
                    } else {
                        passwordField.setError("Password is not valid");
                        passwordField.requestFocus();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                // Network and HTTP failures alike are shown as an invalid password.
                progressDialog.dismiss();
                passwordField.setError("Password is not valid");
                passwordField.requestFocus();
            }
        });
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);

    }

    /**
     * Checks phone before password and flags only the first empty one; both are trimmed first, so
     * input of spaces alone counts as empty.
     */
    private boolean validateInput() {
        boolean valid = false;
        if ("".equals(phone)) {
            phoneField.setError("Username cannot be empty");
            phoneField.requestFocus();

        } else if ("".equals(password)) {
            passwordField.setError("Password cannot be empty");
            passwordField.requestFocus();
        } else {
            valid = true;
        }
        return valid;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new UserSession(getApplicationContext());

        // navigateToDashboard finishes this activity, but onCreate goes on to inflate the layout
        // and wire the buttons.
        if (session.isSessionValid()) {
            navigateToDashboard();
        }

        setContentView(R.layout.activity_login);
        phoneField = (EditText) findViewById(R.id.etMobileNumber);
        passwordField = (EditText) findViewById(R.id.etLoginPassword);

        Button registerButton = (Button) findViewById(R.id.btnLoginRegister);
        Button loginButton = (Button) findViewById(R.id.btnLogin);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
                finish();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone is lower-cased and trimmed; the password is only trimmed, so its case
                // is kept.
                phone = phoneField.getText().toString().toLowerCase().trim();
                password = passwordField.getText().toString().trim();
                if (validateInput()) {
                    login();
                }
            }
        });

    }
}
