/*
 * Runs a QR scanning screen: once camera and location permissions are all granted it swaps its
 * layout for a scanner view and fetches the user's access list and gate role. Each scan stops the
 * camera, beeps and reads the location; without a nonzero position it shows an alert and resumes
 * scanning. Text containing "MEET:" must be a four-part code dated today and is posted as a meet
 * log. Other text is a company id: it opens an entry log list for a gate admin or a registration
 * screen for a gate guard when listed in accessList, and otherwise is posted as an entry log.
 */
package com.raltenex.light;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.raltenex.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives scan results through handleResult(Result) and posts meet or entry logs depending on the scanned
 * text.
 */
public class ScanFragment extends android.support.v4.app.Fragment implements me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler {
    private String firstArgument;
    private String secondArgument;
    private ProgressDialog progressDialog;
    private me.dm7.barcodescanner.zxing.ZXingScannerView scannerView;
    /**
     * Read from the light.api.url system property; the URL fields below are built from it during
     * field initialization, which needs it declared before them.
     */
    private String baseUrl=System.getProperty("light.api.url", "https://api.example/API");
    private String entryLogUrl=baseUrl+"/v1/EntryLog/";
    /**
     * Set in onCreateView and rechecked by onRequestPermissionsResult to find what is still
     * denied.
     */
    private ArrayList<String> missingPermissions;
    private ArrayList<String> deniedPermissions=new ArrayList<>();
    private ArrayList<String> requiredPermissions=new ArrayList<>();
    private ScanFragmentListener scanListener;
    private String meetLogUrl=baseUrl+"/v1/MeetLog/";
    private UserSession sessionManager;
    private String usersUrl=baseUrl+"/v1/users";
    LocationTracker locationTracker;

    /**
     * Null until a successful fetchUserAccess reply. It is only read when isGateAdmin or
     * isGateGuard is true, and both flags are set after it is assigned.
     */
    JSONArray accessList;
    private Boolean isGateAdmin=false;
    private Boolean isGateGuard=false;

    private void fetchUserAccess(){

        JSONObject json=new JSONObject();

        // GET of the users URL with an empty JSON body; the Authorization header comes from the
        // stored session token through getHeaders.
        com.android.volley.toolbox.JsonObjectRequest request=new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.GET,usersUrl,json,
            new com.android.volley.Response.Listener<JSONObject >() {
                @Override
                public void onResponse(JSONObject response) {
                    // A reply to a fragment that has left its activity, as on a rotation, is dropped.
                    if (!isAdded()) return;
                    try {
                        // A reply with success false shows the server's message and leaves
                        // accessList and the role flags as they were, so both flags stay false.
                        if (response.getBoolean("success")) {

                            JSONObject userJSON=response.getJSONObject("user");
                            accessList=userJSON.getJSONArray("access");

                            if(userJSON.has("permissions")){
                                String permission = userJSON.getString("permissions");

                                // The role flags come from one permissions string: "admin" sets
                                // both, "gateGuard" sets only isGateGuard. Because handleResult
                                // checks isGateAdmin first, an admin takes the gate admin branch.
                                if(permission.equals("gateAdmin") || permission.equals("admin")){
                                    isGateAdmin=true;
                                }

                                if(permission.equals("gateGuard")|| permission.equals("admin")){
                                    isGateGuard=true;
                                }
                            }

                        }

                        else {
                            Toast.makeText(ScanFragment.this.getActivity().getApplicationContext(),response.getString("message"),Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(ScanFragment.this.getActivity().getApplicationContext(),"Error on JSON",Toast.LENGTH_SHORT).show();
                    }
                }
            },
            new com.android.volley.Response.ErrorListener(){
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    // As on the success path, a reply after the fragment has left its activity is
                    // ignored, since getActivity() would then return null.
                    if (!isAdded()) return;
                    Toast.makeText(ScanFragment.this.getActivity().getApplicationContext(),"Error on Call",Toast.LENGTH_SHORT).show();
                }
            }
        ){
            @Override
            public Map<String, String> getHeaders(){
                Map<String,String> header=new HashMap<String,String>();

                // A new UserSession is made for each request and stored in sessionManager, which
                // handleResult also overwrites.
                sessionManager=new UserSession(ScanFragment.this.getContext());
                //Add authorization
                header.put("Authorization",sessionManager.getSessionData().getToken());

                return header;
            }
        };

        // Volley delivers responses on the main thread, so the listeners can touch views and
        // fields directly.
        VolleySingleton.getInstance(getActivity()).addToRequestQueue(request);

    }

    private void showProgress(){
        //Progress
        progressDialog=new ProgressDialog(getActivity());
        progressDialog.setMessage("Signing Up.. Please wait...");
        progressDialog.setIndeterminate(false);
        // Not cancelable, so the dialog stays until the request's response or error listener
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }


    public ScanFragment() {
        // Required empty public constructor
    }


    /**
     * The keys written here must match the ones read back in onCreate(Bundle).
     */
    public static ScanFragment newInstance(String param1, String param2) {
        ScanFragment fragment = new ScanFragment();

        //Put value to the bundle
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);

        return fragment;
    }

    private ArrayList getMissingPermissions(ArrayList<String> required){
        // Returns the permissions in required that are not yet granted, in the same order; below
        // API 23 it is always empty, since hasPermission returns true there.
        ArrayList<String> missingPermissions = new ArrayList<>();

        for(String permission : required){
            if(!hasPermission(permission)){
                missingPermissions.add(permission);
            }
        }

        return missingPermissions;
    }

    /**
     * Cancel only closes the dialog; only OK runs yesClickListener.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener yesClickListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("OK", yesClickListener)
                .setNegativeButton("Cancel", null)
                .create();
        alertDialog.show();
    }

    /**
     * handleResult passes the scanning user's id and username as f_uid and f_ph, and the scanned
     * code's id and phone as s_uid and s_ph.
     */
    private void postMeetLog(String f_uid,String s_uid, String f_ph, String s_ph,String latitude, String longitude){
        showProgress();

        JSONObject json=new JSONObject();
        // A failed put is printed, and the request is still sent with the keys added so far.
        try {
            json.put("f_ph",f_ph);
            json.put("s_ph",s_ph);
            json.put("f_uid",f_uid);
            json.put("s_uid",s_uid);
            json.put("longitude",longitude);
            json.put("latitude",latitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.POST, meetLogUrl, json, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Both listeners dismiss the progress dialog, so it closes on success, failure and
                // network error alike; the reply's content does not change what the user sees.
                progressDialog.dismiss();
                try {
                    //Check for 'success' in response
                    if(response.getBoolean("success")){

                        JSONObject user=response.getJSONObject("user");

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {

                progressDialog.dismiss();

            }
        }) {
            @Override

            public Map<String, String> getHeaders() {
                Map<String,String> header=new HashMap<String,String>();

                //Instantiate Session
                sessionManager=new UserSession(ScanFragment.this.getContext());
                header.put("Authorization",sessionManager.getSessionData().getToken());
                return header;
            }
        };

        //Send request
        VolleySingleton.getInstance(getActivity()).addToRequestQueue(request);

    }

    /**
     * userAccess is sent as "user_access"; the only caller passes "0".
     */
    private void postEntryLog(String company_id, String user_id, String name, String phone, String latitude, String longitude, String userAccess){
        showProgress();

        JSONObject json=new JSONObject();

        try {
            // company_id receives the full scanned text, and phone receives the session username,
            // as handleResult passes them.
            json.put("company_id",company_id);
            json.put("user_id",user_id);
            json.put("name",name);
            json.put("phone",phone);
            json.put("longitude",longitude);
            json.put("latitude",latitude);
            json.put("user_access",userAccess);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.POST, entryLogUrl, json, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                progressDialog.dismiss();
                try {
                    //Check for 'success' in response
                    if(response.getBoolean("success")){

                        JSONObject user=response.getJSONObject("user");

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {

                progressDialog.dismiss();

            }
        }) {
            @Override

            public Map<String, String> getHeaders() {
                Map<String,String> header=new HashMap<String,String>();

                //Instantiate Session
                sessionManager=new UserSession(ScanFragment.this.getContext());
                header.put("Authorization",sessionManager.getSessionData().getToken());
                return header;
            }
        };

        //Send request
        VolleySingleton.getInstance(getActivity()).addToRequestQueue(request);


    }

    private boolean needsRuntimePermissions(){
        // API 23 and above grant dangerous permissions at run time; below that they are granted at
        // install, so hasPermission returns true there.
        return Build.VERSION.SDK_INT > 22;
    }

    private boolean hasPermission (String permission){
        if (!needsRuntimePermissions()){
            return true;
        }

        return (Build.VERSION.SDK_INT < 23 ) || ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when every permission was granted as the view was created; scannerView stays null
     * otherwise, so callers must check this flag first.
     */
    Boolean scannerReady = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // This inflated layout is what shows while any permission is missing; once all are granted
        // it is replaced by the scanner view.
        View view=  inflater.inflate(R.layout.fragment_scan, container, false);

        getActivity().setTitle("Scan QR Code");

        //FOR PERMISSIONS
        requiredPermissions.clear();
        requiredPermissions.add(permission.CAMERA);
        requiredPermissions.add(permission.ACCESS_FINE_LOCATION);
        requiredPermissions.add(permission.ACCESS_COARSE_LOCATION);

        missingPermissions = getMissingPermissions(requiredPermissions);

        if (Build.VERSION.SDK_INT >= 23 && missingPermissions.size() > 0) {
            // The request code 101 must match the case in onRequestPermissionsResult.
            requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), 101);
        }


        // A new tracker is created on every view creation, before the permission outcome is known.
        locationTracker = new LocationTracker(getActivity());

        // With all three permissions granted, the scanner replaces the layout and the access fetch
        // starts; scannerReady tells onResume and onPause that a scanner exists.
        if (missingPermissions.size() == 0) {
            scannerReady = true;
            scannerView = new me.dm7.barcodescanner.zxing.ZXingScannerView(getActivity());
            view = scannerView;

            fetchUserAccess();
        }

        return view;
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode){
            case 101:
                // The permissions still not granted are checked again; grantResults is not read.
                // Once all are granted, the view is built again with the scanner.
                deniedPermissions.clear();
                for(String permission : missingPermissions){
                    if(!hasPermission(permission)){
                        deniedPermissions.add(permission);
                    }
                }
                if(deniedPermissions.size() == 0)
                    getFragmentManager().beginTransaction().detach(this).attach(this).commit();

                if(deniedPermissions.size() > 0 && Build.VERSION.SDK_INT >= 23) {
                    // Only the first denied permission decides whether to explain. When the check
                    // returns false, for example after the user chose not to be asked again, no
                    // dialog appears and the screen keeps the plain layout.
                    if (shouldShowRequestPermissionRationale(deniedPermissions.get(0))) {
                        showMessageDialog("These permissions are mandatory for the application. Please allow access.",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (Build.VERSION.SDK_INT >= 23) {
                                            // Asks again with the same code 101, so the result
                                            // comes back through this case.
                                            ScanFragment.this.requestPermissions(deniedPermissions.toArray(new String[deniedPermissions.size()]), 101);
                                        }
                                    }
                                });
                    }
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ScanFragmentListener, or attaching fails with a
        // RuntimeException.
        if (context instanceof ScanFragment.ScanFragmentListener) {
            scanListener = (ScanFragment.ScanFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void handleResult(com.google.zxing.Result result) {
        // The camera is stopped so no further result arrives while this one is handled. Each path
        // that stays on this screen restarts it with setResultHandler and startCamera.
        scannerView.stopCamera();


        MediaPlayer mBeep = MediaPlayer.create(getContext(), R.raw.beep);
        mBeep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Each scan creates a new player, so it is released once the beep ends.
                player.release();
            }
        });
        mBeep.start();

        double longitude = 0;
        double latitude = 0;

        // When the tracker cannot give a location, a location is requested and both values stay 0,
        // which the check below turns into the alert.
        if(locationTracker.canGetLocation()) {
            longitude = locationTracker.getLongitude();
            latitude = locationTracker.getLatitude();

        }
        else{
            locationTracker.requestLocation();
        }

        // Either coordinate being exactly 0 counts as no location; latitude 0.0 with longitude
        // 72.8 still shows the alert.
        if(longitude == 0 || latitude == 0){
            AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
            alert.setTitle("Alert");
            alert.setMessage("Please enable location service.");
            alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Scanning goes on once the alert is closed.
                    scannerView.setResultHandler(ScanFragment.this);
                    scannerView.startCamera();
                }
            });
            alert.show();

        }
        else {
            String qrcodeResult = result.getText();

            if (qrcodeResult.contains("MEET:")) {
                String delimiter = ":";
                // Splitting "MEET:u7:555:" followed by today's date gives four parts: the marker,
                // the other user's id, the phone and the date. contains matches the marker
                // anywhere in the text, so any text before it lands in the first part, which is
                // not checked.
                String[] substrings = qrcodeResult.split(delimiter);

                if (substrings.length == 4) {

                    String f_uid = substrings[1];
                    String f_ph = substrings[2];
                    String codeDate = substrings[3];

                    // Today's date is formatted as yyyy-MM-dd, the same form as the code's date,
                    // so the comparison is a plain string match.
                    String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

                    // A meet code is only accepted on the date it carries
                    if (codeDate.equals(currentDate)) {

                        //Get user Object
                        sessionManager = new UserSession(getContext());
                        final SessionData sessionData = sessionManager.getSessionData();

                        postMeetLog(sessionData.getUserId(), f_uid, sessionData.getUsername(), f_ph, Double.toString(latitude), Double.toString(longitude));
                        // The toast and the dashboard start do not wait for the post's response.
                        Toast.makeText(getActivity().getApplicationContext(), "SUCCESS! Logged you two have meet.", Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(getActivity(), DashboardActivity.class);
                        Bundle extras_b = new Bundle();
                        // SCAN_VALUE "-1" marks a meet scan; entry scans put the scanned text
                        // there instead.
                        extras_b.putString("SCAN_VALUE", "-1");
                        intent.putExtras(extras_b);
                        startActivity(intent);

                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "Invalid QR Code", Toast.LENGTH_SHORT).show();
                        // Scanning goes on for another code.
                        scannerView.setResultHandler(this);
                        scannerView.startCamera();
                    }
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "Invalid QR Code", Toast.LENGTH_SHORT).show();
                    scannerView.setResultHandler(this);
                    scannerView.startCamera();
                }
            } else {


                sessionManager = new UserSession(getContext());
                final SessionData sessionData = sessionManager.getSessionData();

                // Stays true unless the scanned text equals an entry in accessList under a gate
                // role; an admin or guard whose list lacks the code still posts an entry log.
                Boolean allowAccess = true;

                if (isGateAdmin) {
                    try {
                        // Any exception while reading accessList is swallowed, leaving allowAccess
                        // as set so far.
                        for (int i = 0; i < accessList.length(); i++) {

                            String temp = accessList.getString(i);

                            if (result.getText().equals(temp)) {
                                allowAccess = false;
                                Bundle args = new Bundle();
                                args.putString("company_id", result.getText());

                                android.support.v4.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                android.support.v4.app.Fragment fragment = new EntryLogListFragment();
                                fragment.setArguments(args);
                                // Shows the entry log list for this company in the host's
                                // frame_layout.
                                fragmentTransaction.replace(R.id.frame_layout, fragment);
                                fragmentTransaction.commit();
                            }

                        }

                    } catch (Exception e) {
                        // ignored
                    }


                } else if (isGateGuard) {
                    try {
                        for (int i = 0; i < accessList.length(); i++) {

                            String temp = accessList.getString(i);

                            if (result.getText().equals(temp)) {
                                allowAccess = false;

                                // A gate guard whose access list holds the code goes to the
                                // registration screen with company_id instead of logging an entry.
                                Intent intent = new Intent(getActivity(), AdminRegisterActivity.class);
                                Bundle extras_b = new Bundle();
                                extras_b.putString("company_id", result.getText());
                                intent.putExtras(extras_b);
                                startActivity(intent);

                            }

                        }

                    } catch (Exception e) {
                        // ignored
                    }
                }

                if (allowAccess) {


                     postEntryLog(result.getText(), sessionData.getUserId(), sessionData.getFullName(), sessionData.getUsername(), Double.toString(latitude), Double.toString(longitude), "0");
                    // The dashboard starts without waiting for the entry post and carries the
                    // scanned text as SCAN_VALUE.
                    Intent intent = new Intent(getActivity(), DashboardActivity.class);
                    Bundle extras_b = new Bundle();
                    extras_b.putString("SCAN_VALUE", result.getText());
                    intent.putExtras(extras_b);
                    startActivity(intent);
                }

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArgument = getArguments().getString("param1");
            secondArgument= getArguments().getString("param2");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // scannerView exists only when scannerReady is true, so the camera starts only after
        // onCreateView has built the scanner.
        if(scannerReady){
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Same guard as in onResume(): without permissions there is no scanner to act on.
        if(scannerReady){
            scannerView.stopCamera();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the location updates of the tracker created in onCreateView.
        locationTracker.stopUpdates();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after detaching.
        scanListener = null;
    }

    public interface ScanFragmentListener {

    }
}
