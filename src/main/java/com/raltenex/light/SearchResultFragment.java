/*
 * Lists providers of one profession near the device and lets the user phone one of them. onCreate
 * reads the profession from argument "param1". onCreateView sets the title, creates the location
 * tracker and calls fetchProfiles, which POSTs the profession and coordinates with the session
 * token and fills the list from the reply. The list adapter calls onCall with a phone number.
 * callPhone then either dials it or asks for CALL_PHONE under request code 101, and
 * onRequestPermissionsResult retries the call when that permission is granted.
 */
package com.raltenex.light;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.raltenex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultFragment extends android.support.v4.app.Fragment implements ProfileListAdapter.OnCallClickListener
{

    Boolean enabled = false;
    private String baseUrl = System.getProperty("light.api.url", "https://ccc.service-host.example/API");
    LocationTracker locationTracker;
    private String profilesUrl = baseUrl+"/v1/users/getAllByProfession/";
    private ArrayList<String>items = new ArrayList<>();
    private ProfileListAdapter profileAdapter;
    private ListView profileList;
    private SearchResultFragment.OnResultInteractionListener listener;
    private String profession;
    private String argument2;
    private ProgressDialog progressDialog;
    /**
     * Kept between onCall and the permission result, so a retry after the grant dials the same
     * number.
     */
    private String phoneNumber;
    private UserSession session;
    /**
     * Creates a new dialog on every call. It cannot be cancelled, so it closes only from the
     * response or error listener of the request.
     */
    private void showProgress()
    {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Sending alert.. Please wait...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    private ArrayList<String> pendingItems = new ArrayList<>();
    /**
     * param1 carries the profession key, and param2 is stored as argument2.
     */
    public static SearchResultFragment newInstance(String param1, String param2)
    {
        SearchResultFragment fragment = new SearchResultFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    private void fetchProfiles(final String profession)
    {
        showProgress();
        JSONObject probe = new JSONObject();
        // When no location is available, the coordinates stay 0, 0 and the request is still sent
        // after the settings alert.
        double lat = 0;
        double lng = 0;
        if(locationTracker.canGetLocation())
        {
            lng=locationTracker.getLongitude();
            lat=locationTracker.getLatitude();
        }
        else
        {
            locationTracker.showSettingsAlert();
        }
        // A failed put is only printed, and the request goes out with whatever fields were set.
        try
        {
            probe.put("profession",profession);
            probe.put("latitude",lat);
            probe.put("longitude",lng);
        } catch (JSONException e) {
            e.printStackTrace();

        }
                // The body looks like {"profession":"PLUMBER","latitude":…,"longitude":…}, sent by
                // POST to profilesUrl.
                com.android.volley.toolbox.JsonObjectRequest jsObjRequest = new com.android.volley.toolbox.JsonObjectRequest
                (com.android.volley.Request.Method.POST, profilesUrl, probe, new com.android.volley.Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        // A reply to a fragment that has left its activity, as on a rotation, is dropped.
                        if (!isAdded()) return;
                        // The dialog is dismissed before parsing, so it also closes when the reply
                        // fails to parse.
                        progressDialog.dismiss();
                       try {
                           if(response.getBoolean("success"))
                           {
                               JSONArray profiles = response.getJSONArray("profiles");
                               ArrayList<ProfileItem>profileItems = new ArrayList<>();
                               for (int n = 0; n < profiles.length(); n++) {
                                   JSONObject profile = profiles.getJSONObject(n);
                                   String id;
                                   String name;
                                   String phone;
                                   String professionDetails = "";
                                   String aadharVerified ="0";
                                   // Entries missing any of _id, phone or name are skipped
                                   // silently. profession_details defaults to "" and
                                   // aadhar_is_validated defaults to "0".
                                   if(profile.has("_id")&&profile.has("phone")&&profile.has("name"))
                                   {
                                       id=profile.getString("_id");
                                       name=profile.getString("name");
                                       phone=profile.getString("phone");
                                       if(profile.has("profession_details"))
                                           professionDetails=profile.getString("profession_details");
                                       if(profile.has("aadhar_is_validated"))
                                           aadharVerified=profile.getString("aadhar_is_validated");
                                       profileItems.add(new ProfileItem(R.drawable.profile,id,name,phone,professionDetails,aadharVerified));
                                   }
                               }
                               // Each reply builds a fresh adapter, with this fragment as its
                               // call-click listener.
                               profileAdapter = new ProfileListAdapter(getActivity(),profileItems,SearchResultFragment.this);
                               profileList.setAdapter(profileAdapter);
                               profileList.deferNotifyDataSetChanged();
                           }
                           else
                           {
                               // Reached when the reply carries success set to false.
                               Toast.makeText(getActivity().getApplicationContext(), "Could not retrieve profiles", Toast.LENGTH_SHORT).show();
                           }
                        } catch (JSONException e) {
                           e.printStackTrace();
                           Toast.makeText(getActivity().getApplicationContext(), "Error on JSON", Toast.LENGTH_SHORT).show();
                       }
                    }
                }, new com.android.volley.Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error)
                    {
                        if (!isAdded()) return;
                        progressDialog.dismiss();
                        Toast.makeText(getActivity().getApplicationContext(),"Error on Call",Toast.LENGTH_SHORT).show();
                    }
                }

                )
                {
                    // Volley calls this when it sends the request, so the token comes from the
                    // session stored at that moment.
                    @Override
                    public Map<String, String> getHeaders()
                    {
                        HashMap<String, String> params = new HashMap<String, String>();
                        session = new UserSession(SearchResultFragment.this.getContext());
                        params.put("Authorization", session.getSessionData().getToken()
                        );
                        return params;
                    }
                };
                // Queued on the app-wide request queue. Volley delivers both listeners on the main
                // thread.
                VolleySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }
    /**
     * Lower-cases the text, splits it on underscores and capitalizes each piece. onCreateView
     * passes the text with underscores already turned into spaces, so only the first letter is
     * raised: "PEST CONTROL" becomes "Pest control". The special cases restore acronyms: "AC
     * REPAIR" gives "Ac repair", then "AC repair", and "CA" gives back the input unchanged.
     */
    private String formatTitle(String text)
    {
        String initcap = "";
        String[] words = text.toLowerCase().split("_");
        for (String word:words
             ) {
            initcap += word.substring(0,1).toUpperCase() + word.substring(1) + " ";
        }
         initcap = initcap.trim();
        if(initcap.toUpperCase().equals("CA"))
            initcap = text;
        if(initcap.toUpperCase().equals("TV REPAIR"))
            initcap = initcap.replace("Tv","TV");
        if(initcap.toUpperCase().equals("CCTV SERVICE"))
            initcap = initcap.replace("Cctv","CCTV");
        if(initcap.toUpperCase().equals("AC REPAIR"))
            initcap = initcap.replace("Ac","AC");
        return  initcap;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search_result, container, false);
        // profession is read from "param1" in onCreate(Bundle).
        getActivity().setTitle(formatTitle(profession.replace('_',' ')));
        // The tracker must exist before fetchProfiles, which reads the location from it.
        locationTracker = new LocationTracker(getActivity());
        profileList = (ListView) view.findViewById(R.id.profile_list);
        fetchProfiles(profession);
    return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 101 is the code callPhone requests with. Only the first result is checked because a
        // single permission is asked for.
        if(requestCode == 101 && grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED)
            callPhone();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnResultInteractionListener, or attaching fails with a
        // RuntimeException.
        if (context instanceof SearchResultFragment.OnResultInteractionListener) {
            listener = (SearchResultFragment.OnResultInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCall(String phone)
    {
        phoneNumber = phone;
        callPhone();
    }

    public void callPhone() {
        try {
            // API 23 and above grant dangerous permissions at runtime, so the permission is
            // checked before dialing.
            if (Build.VERSION.SDK_INT > 22) {
                if (android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Calling the fragment's requestPermissions sends the answer to this
                    // fragment's onRequestPermissionsResult.
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 101);

                } else {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + phoneNumber));
                    startActivity(callIntent);
                }
            } else {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(callIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            profession = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnResultInteractionListener {

    }
}
