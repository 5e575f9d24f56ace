/*
 * Hosts the signed-in screen: a bottom navigation bar swaps fragments into one frame, starting
 * with the profile fragment, and the activity serves as the listener for the fragments it hosts.
 * The scan value from the launching intent is kept and handed to every profile fragment it
 * creates. Selecting an entry log opens an input dialog whose save callback posts the notes to the
 * entry-log endpoint, with the session token as the Authorization header.
 */
package com.raltenex.light;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.view.MenuItem;
import android.widget.Toast;

import com.raltenex.R;
import com.raltenex.light.model.EntryLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends android.support.v7.app.AppCompatActivity
        implements QrCodeFragment.OnFragmentInteractionListener,
        EntryLogListFragment.OnListFragmentInteractionListener,
        ProfessionFragment.OnFragmentInteractionListener,
        ProfileFragment.InteractionListener,
        ScanFragment.ScanFragmentListener,
        ServiceGridFragment.OnServiceInteractionListener,
        SearchResultFragment.OnResultInteractionListener {

    /**
     * Stays "0" when the intent has no extras; if extras exist but lack SCAN_VALUE,
     * Bundle.getString returns null and that null is passed on.
     */
    private String scanValue = "0";
    private UserSession session;
    /**
     * The base comes from the light.api.url system property when set, else the fixed default;
     * field initializers run in order, so entryLogUrl is built from the resolved base.
     */
    private String baseUrl = System.getProperty("light.api.url", "https://10.0.2.2:3000");
    private String entryLogUrl = baseUrl + "/v1/EntryLog";

    /**
     * Posts {"notes": notes} to entryLogUrl plus "/" plus the id, e.g. id abc gives
     * .../v1/EntryLog/abc; the reply body is ignored and only a failure shows a toast.
     */
    private void sendNotes(String _id, String notes) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("notes", notes);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String updateUrl = entryLogUrl + "/" + _id;

        com.android.volley.toolbox.JsonObjectRequest jsonObjectRequest = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.POST, updateUrl, jsonObject, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                Toast.makeText(getApplicationContext(), "Error on Call", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = new HashMap<>();
                // A new UserSession is built each time Volley asks for headers, replacing the
                // session field, and its stored token is sent as Authorization.
                session = new UserSession(getApplicationContext());
                params.put("Authorization", session.getSessionData().getToken());
                return params;
            }
        };
        // Queuing returns at once; the listeners run later on the main thread.
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);

    }

    @Override
    public void onEntryLogSelected(EntryLog.EntryItem item) {
        Toast.makeText(this, item.title, Toast.LENGTH_LONG).show();

        ImageInputDialog imageInputDialog = new ImageInputDialog(this, new ImageInputDialog.InputCallback() {
            @Override
            public void onCancel(String activity) {
                Toast.makeText(DashboardActivity.this, "Cancel", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSave(final String _id, final String notes) {
                sendNotes(_id, notes);
                Toast.makeText(DashboardActivity.this, "OK", Toast.LENGTH_LONG).show();
            }
        });
        imageInputDialog.populate(item.title, "", item.userId, item.logId, item.notes).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dashboard);
        final BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);

        // Extras are read before the listener and the first fragment are created, so both see the
        // scan value.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            scanValue = extras.getString("SCAN_VALUE");
        }

        navigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // Stays null for unmatched items and for the scan item while the tag reads
                        // SAVE, so no transaction runs then; true is still returned, so the item
                        // shows as selected.
                        android.support.v4.app.Fragment selectedFragment = null;

                        switch (item.getItemId()) {
                            case R.id.action_item6:
                                selectedFragment = ServiceGridFragment.newInstance(null, null);
                                break;
                            case R.id.action_item1:
                                selectedFragment = ProfileFragment.newInstance(scanValue, null);
                                break;
                            case R.id.action_item2:
                                // The navigation view's tag acts as a flag: SAVE blocks the scan
                                // screen behind an alert. The view must carry a tag, since
                                // toString is called on it directly.
                                if (navigation.getTag().toString().equals("SAVE")) {
                                    final AlertDialog actionDialog = new AlertDialog.Builder(DashboardActivity.this).create();
                                    actionDialog.setTitle("Alert");
                                    actionDialog.setMessage("Please take a selfie and SAVE it before scan.");
                                    actionDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    actionDialog.show();

                                } else {
                                    selectedFragment = ScanFragment.newInstance(null, null);
                                }
                                break;
                            case R.id.action_item3:
                                selectedFragment = QrCodeFragment.newInstance(null, null);
                                break;
                        }
                        if (selectedFragment != null) {
                            android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.frame_layout, selectedFragment);
                            transaction.commit();
                        }
                        return true;
                    }
                });

        // Shows the profile fragment on creation, with a second argument that the menu's profile
        // item does not pass.
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_layout, ProfileFragment.newInstance(scanValue, "sahi"));
        transaction.commit();
    }

}
