/*
 * Shows a grid of professions, marks the one the server has on record for the signed-in user, and
 * sends a new choice with the device location to the server. onCreateView first asks for camera
 * and location permissions. Only when all are granted does it build the GridAdapter from three
 * parallel arrays, load the current profession with a GET and attach the click handler. A click
 * either saves CUSTOMER at once or opens a details dialog first, and a successful save swaps in
 * ProfileFragment. Both requests send the session token as the Authorization header and share one
 * progress dialog field.
 */
package com.raltenex.light;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfessionFragment extends android.support.v4.app.Fragment {
    /**
     * Set in onAttach from the host activity and cleared in onDetach.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Filled in onCreate from the "param1" and "param2" arguments.
     */
    private String mParam1;
    private String mParam2;
    /**
     * Replaced with a fresh UserSession before each use, both in saveProfession and in each
     * request's getHeaders.
     */
    private UserSession sessionManager;
    Boolean enabled = false;
    /**
     * Created in onCreateView before the click handler is attached, and read by saveProfession for
     * the coordinates.
     */
    LocationTracker locationTracker;
    /**
     * Holds the latest dialog from showProgressDialog; each request's listeners dismiss whichever
     * dialog this field holds when they run.
     */
    private ProgressDialog progressDialog;


    private String  baseUrl = System.getProperty("light.api.url", "https://api.example/API");
    private ArrayList<String> grantedPermissions = new ArrayList<String>();
    private ArrayList<String> requiredPermissions = new ArrayList<String>();
    /**
     * Both endpoint URLs are derived once from baseUrl, which comes from the light.api.url system
     * property or the default shown.
     */
    private String updateProfessionUrl = baseUrl + "/v1/users/updateProfession";
    private String usersUrl = baseUrl + "/v1/users";
    /**
     * The entries of requiredPermissions not yet granted, recomputed on each onCreateView; only an
     * empty list lets the grid be built.
     */
    private ArrayList<String> missingPermissions;
    GridView gridView;

    /**
     * These keys are sent in saveProfession and matched against the stored profession in
     * fetchUserProfession, so each must equal the server's value exactly. A grid position indexes
     * this array and both icon arrays, so all three must stay in the same order.
     */
    String[] professions = {
            "CUSTOMER",
            "PROPERTY_AGENT",
            "COURIER",
            "BEAUTICIAN",
            "TUTOR_I_TO_V",
            "TUTOR_V_TO_X",
            "TUTOR_XI_XII",
            "CIVIL_CONSTRUCTOR",
            "PLUMBER",
            "CARPENTER",
            "PAINTER",
            "MAID",
            "ELECTRICIAN",
            "AC_REPAIR",
            "FRIDGE_REPAIR",
            "WASH_MACHINE",
            "GEYSER_REPAIR",
            "TV_REPAIR",
            "DRYCLEANER",
            "PEST_CONTROL",
            "LAPTOP_REPAIR",
            "MICROWAVE_REPAIR",
            "MIXIE_REPAIR",
            "MOBILE_REPAIR",
            "SOFA_CLEANER",
            "MASSAGE",
            "YOGA",
            "MUSIC_CLASS",
            "DANCE_CLASS",
            "NUTRITIONIST",
            "FITNESS",
            "INTERNET",
            "FORIEGN_LANGUAGE",
            "TIFFIN_CENTER",
            "CAR_CLEANER",
            "MEHNDI",
            "CA",
            "PHOTOGRAPHER",
            "LAWYER",
            "PACKERS_MOVERS",
            "PARTY_CATERER",
            "CCTV_SERVICE",
            "GARDNER"
    };

    /**
     * Icon shown for the profession at the same index when it is not selected.
     */
    int[] professionIcons = {
            R.drawable.customer,
            R.drawable.propertybroker,
            R.drawable.courier,
            R.drawable.beautician,
            R.drawable.maths,
            R.drawable.science,
            R.drawable.tutor,
            R.drawable.civil_constructor,
            R.drawable.plumber,
            R.drawable.carpenters,
            R.drawable.painter,
            R.drawable.kitchen_cleaner,
            R.drawable.electricians,
            R.drawable.ac,
            R.drawable.fridge,
            R.drawable.washing_machine,
            R.drawable.geyser,
            R.drawable.tv,
            R.drawable.dry_cleaner,
            R.drawable.pest_control,
            R.drawable.laptop,
            R.drawable.microwave,
            R.drawable.mixie,
            R.drawable.mobile,
            R.drawable.sofa_cleaner,
            R.drawable.massage,
            R.drawable.yoga,
            R.drawable.guitar,
            R.drawable.bollywood_dance,
            R.drawable.nutritionist,
            R.drawable.fitness,
            R.drawable.wifi,
            R.drawable.french,
            R.drawable.tiffin_service,
            R.drawable.car_cleaner,
            R.drawable.bridal_mehendi_artist,
            R.drawable.chartered_accountant,
            R.drawable.photographer,
            R.drawable.lawyer,
            R.drawable.movers_packers,
            R.drawable.party_caterer,
            R.drawable.cctv,
            R.drawable.gardner
    };

    /**
     * Icon for the same index when it is selected; index 0 uses the same customer drawable in both
     * arrays.
     */
    int[] selectedProfessionIcons = {
            R.drawable.customer,
            R.drawable.propertybroker_selected,
            R.drawable.courier_selected,
            R.drawable.beautician_selected,
            R.drawable.maths_selected,
            R.drawable.science_selected,
            R.drawable.tutor_selected,
            R.drawable.civil_constructor_selected,
            R.drawable.plumber_selected,
            R.drawable.carpenters_selected,
            R.drawable.painter_selected,
            R.drawable.kitchen_cleaner_selected,
            R.drawable.electrician_selected,
            R.drawable.ac_selected,
            R.drawable.fridge_selected,
            R.drawable.washing_machine_selected,
            R.drawable.geyser_selected,
            R.drawable.tv_selected,
            R.drawable.dry_cleaner_selected,
            R.drawable.pest_control_selected,
            R.drawable.laptop_selected,
            R.drawable.microwave_selected,
            R.drawable.mixie_selected,
            R.drawable.mobile_selected,
            R.drawable.sofa_cleaner_selected,
            R.drawable.massage_selected,
            R.drawable.yoga_selected,
            R.drawable.guitar_selected,
            R.drawable.bollywood_dance_selected,
            R.drawable.nutritionist_selected,
            R.drawable.fitness_selected,
            R.drawable.wifi_selected,
            R.drawable.french_selected,
            R.drawable.tiffin_service_selected,
            R.drawable.car_cleaner_selected,
            R.drawable.bridal_mehendi_artist_selected,
            R.drawable.chartered_accountant_selected,
            R.drawable.photographer_selected,
            R.drawable.lawyer_selected,
            R.drawable.movers_packers_selected,
            R.drawable.party_caterer_selected,
            R.drawable.cctv_selected,
            R.drawable.gardner_selected
    };

    /**
     * True on API 23 and above, the levels where dangerous permissions are granted at run time.
     */
    private boolean needsRuntimePermissions() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            return true;

        return false;
    }


    /**
     * Not cancelable, so the dialog stays until a response or error listener dismisses it.
     */
    private void showProgressDialog(){
        progressDialog = new ProgressDialog(this.getActivity());
        progressDialog.setMessage("Processing request.. Please wait...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public ProfessionFragment() {
    }

    /**
     * The keys "param1" and "param2" must match those read back in onCreate(Bundle).
     */
    public static ProfessionFragment newInstance(String param1, String param2) {
        ProfessionFragment fragment = new ProfessionFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns, in the same order, the given permissions that isPermissionGranted reports as
     * missing; an empty input gives an empty list.
     */
    private ArrayList filterPermissions(ArrayList<String> permissionsRequired) {
        ArrayList<String> permissionsToRequest = new ArrayList<String>();
        for (String permission : permissionsRequired) {
            if (!isPermissionGranted(permission))
                permissionsToRequest.add(permission);
        }
        return permissionsToRequest;
    }

    /**
     * Fetches the user record with a GET and marks the grid cell whose key equals the stored
     * profession after trimming.
     */
    private void fetchUserProfession(GridAdapter gridAdapter){
        showProgressDialog();
        JSONObject params = new JSONObject();
        com.android.volley.toolbox.JsonObjectRequest jsObjRequest = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.GET, usersUrl, params, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply to a fragment that has left its activity, as on a rotation, is dropped.
                if (!isAdded()) return;
                progressDialog.dismiss();
                try {
                    Boolean isSuccess = response.getBoolean("success");
                    if (isSuccess) {
                        JSONObject userJson = response.getJSONObject("user");
                        if (userJson.has("profession")) {
                            String profession = userJson.getString("profession");
                            List<String> professionList = Arrays.asList(professions);
                            // For a stored value of " PLUMBER " the trimmed key is at index 8, so
                            // the plumber cell is selected; a value not in the array gives -1.
                            int index = professionList.indexOf(profession.trim());
                            gridAdapter.setSelectedPosition(index);
                            gridAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // A false success flag only shows a short toast and leaves the selection
                        // unchanged.
                        Toast.makeText(getActivity().getApplicationContext(), "No Return Value", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                // On a network or HTTP error only the progress dialog is closed; nothing is shown
                // to the user.
                progressDialog.dismiss();
            }
        }) {

            // Called by Volley when the request is built for sending, so the token is read from
            // the session at that moment.
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                sessionManager = new UserSession(ProfessionFragment.this.getContext());
                params.put("Authorization", sessionManager.getSessionData().getToken());
                return params;
            }
        };
        // Requests go through the queue that VolleySingleton returns for the activity.
        VolleySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }

    /**
     * Sends, in a POST, the chosen key in upper case, the free-text details, the user's phone and
     * the current coordinates.
     */
    private void saveProfession(String profession, String profession_details) {
        double lat = 0;
        double lng = 0;
        String phone = "";
        String user_id = "";
        String user_name = "";
        sessionManager = new UserSession(getContext());
        SessionData sessionData = sessionManager.getSessionData();
        // When no location is available the settings prompt is shown, but the request is still
        // sent with latitude and longitude left at 0.
        if (locationTracker.canGetLocation()) {
           lng = locationTracker.getLongitude();
           lat = locationTracker.getLatitude();
        } else {
            locationTracker.showSettingsAlert();
        }
        user_id = sessionData.getUserId();
        user_name = sessionData.getFullName();
        // The session's username is what is sent as the phone field.
        phone = sessionData.getUsername();
        showProgressDialog();
        final JSONObject params = new JSONObject();
        try {
            params.put("phone", phone);
            params.put("longitude", lng);
            params.put("latitude", lat);
            // Upper-casing keeps the key in the same form as the entries in professions.
            params.put("profession", profession.toUpperCase());
            params.put("profession_details", profession_details);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        com.android.volley.toolbox.JsonObjectRequest jsObjRequest = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.POST, updateProfessionUrl, params, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!isAdded()) return;
                progressDialog.dismiss();
                try {
                    Boolean isSuccess = response.getBoolean("success");
                    // On success the profile screen replaces this fragment in frame_layout; a
                    // false flag leaves the screen as it is.
                    if (isSuccess) {
                        ProfileFragment fragment = ProfileFragment.newInstance("0", null);
                        android.support.v4.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.frame_layout, fragment);
                        transaction.commit();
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

            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                sessionManager = new UserSession(ProfessionFragment.this.getContext());
                params.put("Authorization", sessionManager.getSessionData().getToken());
                return params;
            }
        };
        VolleySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }

    /**
     * Returns true below API 23, where permissions are granted at install time; otherwise asks
     * ContextCompat for the current state.
     */
    private boolean isPermissionGranted(String permission) {
        if (!needsRuntimePermissions())
            return true;
        if (Build.VERSION.SDK_INT >= 23) {
            return android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permission)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * Turns an underscore-separated key into a title by capitalising the first letter of each part
     * and joining the parts with spaces.
     */
    private String formatProfessionName(String profession) {
        String titleCaseString = "";
        for (String s : profession.split("_")) {
            // For "tutor_i_to_v" the parts become "Tutor", "I", "To" and "V", giving "Tutor I To
            // V" once the trailing space is trimmed.
            s = s.substring(0,1).toUpperCase() + s.substring(1);
            titleCaseString += s + " ";
        }
        titleCaseString = titleCaseString.trim();
        // "CA" is shown in capitals; everything else is shown capitalised
        if (!titleCaseString.toUpperCase().equals("CA"))
            profession = titleCaseString;
        else
            profession = profession.toUpperCase();
        // For "tv_repair" the title-cased "Tv Repair" becomes "TV Repair".
        if (profession.contains("Tv "))
            profession = profession.replace("Tv ", "TV ");
        return profession;
    }

    /**
     * The grid gets its adapter and click handler only when every entry in requiredPermissions is
     * already granted; otherwise the inflated layout is returned without them, and is built again
     * once they are granted.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_iam, container, false);

        getActivity().setTitle("My Profession");
        // The list is cleared first because onCreateView runs again after each detach and attach,
        // and the entries would otherwise be added twice.
        requiredPermissions.clear();
        requiredPermissions.add(Manifest.permission.CAMERA);
        requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        requiredPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        missingPermissions = filterPermissions(requiredPermissions);

        if (Build.VERSION.SDK_INT >= 23) {
            // Request code 101 is the one onRequestPermissionsResult checks for.
            if (missingPermissions.size() > 0)
                requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), 101);
        }

        locationTracker = new LocationTracker(getActivity());


        // With any permission still missing, the layout is returned with an empty grid.
        if (missingPermissions.size() == 0) {
            final GridAdapter gridAdapter = new GridAdapter(this.getActivity(), professions, professionIcons, selectedProfessionIcons);

            gridView = (GridView) view.findViewById(R.id.grid_view_image_text);
            gridView.setAdapter(gridAdapter);
            // Loading starts after the adapter is attached, and the reply marks the cell through
            // this same adapter.
            fetchUserProfession(gridAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    final String professionKey = professions[position].replace(' ', '_');
                    // CUSTOMER needs no details, so it is saved at once with an empty string.
                    if (professionKey.toUpperCase().equals("CUSTOMER"))
                        saveProfession(professionKey, "");
                    else {
                        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(view.getContext());
                        View dialogView = layoutInflaterAndroid.inflate(R.layout.profession_input_dialog_box, null);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());
                        alertDialogBuilder.setView(dialogView);
                        final EditText userInputDialogEditText = (EditText) dialogView.findViewById(R.id.userInputDialog);
                        TextView dialogTitleText = (TextView) dialogView.findViewById(R.id.dialogTitle);
                        // The title is built from the lower-cased key; formatProfessionName shows
                        // "ca" as "CA".
                        dialogTitleText.setText(formatProfessionName(professions[position].toLowerCase()));
                        // Not cancelable, so the dialog closes only through Save or Cancel, and
                        // Cancel saves nothing.
                        alertDialogBuilder.setCancelable(false)
                                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        String userEnteredText = userInputDialogEditText.getText().toString();
                                        saveProfession(professionKey, userEnteredText);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogBox, int id) {
                                        dialogBox.cancel();
                                    }
                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Rechecks every required permission rather than reading grantResults. Once all are
        // granted, detaching and attaching the fragment runs onCreateView again so the grid is
        // built; if any is still denied, nothing changes.
        if (requestCode == 101 && filterPermissions(requiredPermissions).size() == 0)
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at once with a RuntimeException when the host activity does not implement the
        // listener.
        if (context instanceof ProfessionFragment.OnFragmentInteractionListener) {
            listener = (ProfessionFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Interface with no methods that the host activity must implement for onAttach to succeed.
     */
    public interface OnFragmentInteractionListener {
    }
}
