/*
 * Fetches today's entry logs for one company from a web API and shows them in a RecyclerView, one
 * row per entry with its time, name, masked phone and notes. onCreateView stores the company id
 * from the arguments, sets up the list and then calls loadEntryLogs. loadEntryLogs shows a
 * blocking progress dialog and queues a Volley POST through VolleySingleton. The reply callback
 * dismisses the dialog, turns each JSON entry into an EntryLog.EntryItem and installs a fresh
 * EntryLogAdapter wired to the host activity, which onAttach requires to implement
 * OnListFragmentInteractionListener. A reload button repeats the fetch, and an entry button opens
 * AdminRegisterActivity for the same company.
 */
package com.raltenex.light;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.raltenex.R;
import com.raltenex.light.model.EntryLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class EntryLogListFragment extends android.support.v4.app.Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Defaults to two columns. onCreate replaces it with the "column-count" argument whenever
     * arguments exist, and a bundle without that key yields 0, which onCreateView turns into a
     * single-column linear list.
     */
    private int columnCount = 2;
    private RecyclerView recyclerView;

    private OnListFragmentInteractionListener listener;

    /**
     * The base address can be overridden with the "light.api.url" system property; the company id
     * is appended to entryLogsUrl when each request is built.
     */
    private String baseUrl = System.getProperty("light.api.url", "https://api.example/API");
    private String entryLogsUrl = baseUrl + "/v1/EntryLog/getAllByCompanyIDInDateRange/";

    private UserSession session;

    private ProgressDialog progressDialog;
    /**
     * Static, so the value is shared by all instances of this fragment; onCreateView sets it, and
     * both the request URL and the entry button's extras read it.
     */
    private static String companyId = "";

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public EntryLogListFragment() {
    }

    /**
     * Builds a new dialog on each call and keeps it in progressDialog, which the response and
     * error callbacks dismiss; it cannot be cancelled, so it stays until one of them runs.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Signing Up.. Please wait...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Zero-fills s on the left to n characters by formatting a single 0 with a width of the
     * missing count: padLeft("7", 2) uses "%01d%s" and gives "07". Strings already n or more
     * characters long come back unchanged.
     */
    public static String padLeft(String s, int n) {
        if(s.length()<n)
            return String.format("%0"+(n-s.length())+"d%s", 0, s);
        else
            return s;
    }

    private void loadEntryLogs(){

        showProgressDialog();

        JSONObject jsonBody = new JSONObject();

        Date date = new Date();
        int day = date.getDate();
        int month = date.getMonth() + 1;
        int year = date.getYear() + 1900;
        // Builds today's date in the device's time zone as yyyy-MM-dd, shifting the month from
        // zero-based and the year from an offset of 1900. It is sent as both start_date and
        // end_date, so only one day is requested.
        String todayDate = year + "-" + EntryLogListFragment.padLeft( String.valueOf(month), 2 )+ "-" + EntryLogListFragment.padLeft( String.valueOf(day), 2 );
        try {
            jsonBody.put("start_date", todayDate);
            jsonBody.put("end_date", todayDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The company id goes at the end of the path; the Authorization header comes from
        // getHeaders below, which Volley calls when it sends the request.
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.POST, entryLogsUrl + companyId ,
                jsonBody,
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply to a fragment that has left its activity, as on a rotation, is
                        // dropped. Dismissed before any parsing, so a JSON error still clears the
                        // dialog.
                        if (!isAdded()) return;
                        progressDialog.dismiss();
                        try {
                            // A reply without "success", or with success true but no "entry_logs"
                            // array, throws JSONException and ends in the "Error on JSON" toast.
                            if (response.getBoolean("success")) {
                                JSONArray entryLogs = response.getJSONArray("entry_logs");

                                List<EntryLog.EntryItem> items = new ArrayList<>();

                                for (int i = 0; i < entryLogs.length(); i++) {

                                    JSONObject entryLog = entryLogs.getJSONObject(i);
                                    String createdAt = entryLog.getString("createdAt");

                                    String formattedDate = formatDate(createdAt);
                                    // formatDate returns yyyy-MM-dd HH:mm:ss, and the substring
                                    // keeps the five characters after the first space, so a time
                                    // of 09:05:00 gives "09:05". If parsing failed, the raw string
                                    // has no space, indexOf gives -1 and the first five characters
                                    // are taken.
                                    String startAt = formattedDate.substring(formattedDate.indexOf(' ')+1, formattedDate.indexOf(' ') + 6);

                                    String notes = "";
                                    String noteSubString = "";

                                    // The notes feed two values: the displayed content gets them
                                    // behind ": ", while the item also carries the bare text; with
                                    // no "notes" key both stay empty.
                                    if (entryLog.has("notes")) {
                                        notes = ": " + entryLog.getString("notes");
                                        noteSubString = entryLog.getString("notes");
                                    }

                                    // Hide the last two digits of the phone number
                                    String phone = entryLog.getString("phone");
                                    // A phone of "98765" becomes "987" and is shown below as
                                    // "(987**)".
                                    phone = phone.substring(0, phone.length() - 2);

                                    String userId = entryLog.getString("user_id");
                                    String id = entryLog.getString("_id");

                                    String content = entryLog.getString("name") + " (" + phone + "**) " + notes;

                                    // The third field is always empty here.
                                    items.add(new EntryLog.EntryItem(startAt, content, "", userId, id, noteSubString));
                                }

                                // A new adapter replaces the old one on every load, so a reload
                                // rebuilds the whole list rather than merging into it; the
                                // listener is the host activity saved in onAttach.
                                EntryLogAdapter entryLogAdapter = new EntryLogAdapter(items, listener);

                                recyclerView.setAdapter(entryLogAdapter);


                            } else {
                                // With success false the server's "message" is shown; getActivity
                                // is not null here because isAdded was checked above.
                                Toast.makeText(getActivity().getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity().getApplicationContext(), "Error on JSON", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                //Failure Callback
                if (!isAdded()) return;
                progressDialog.dismiss();
                Toast.makeText(getActivity().getApplicationContext(), "Error on Call", Toast.LENGTH_SHORT).show();
            }
        }) {

            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();

                // Reads the stored session each time headers are built and sends its token as the
                // Authorization value as it stands, with no scheme prefix.
                session = new UserSession(EntryLogListFragment.this.getContext());

                headers.put("Authorization", session.getSessionData().getToken());

                return headers;
            }
        };

        // Volley runs the request off the main thread and delivers both callbacks back on it, so
        // they may touch views and the dialog.
        VolleySingleton.getInstance(getActivity()).addToRequestQueue(request);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle bundle = this.getArguments();
        // Arguments holding "company_id" are required here; a null bundle throws, unlike the null
        // check in onCreate(Bundle).
        String company_id = bundle.getString("company_id");
        // Kept in the static field so the request URL and the entry button can read it after this
        // method returns.
        companyId = company_id;

        View view = inflater.inflate(R.layout.fragment_entrylog_list, container, false);

        Context context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        // One column or fewer gives a vertical list; more gives a grid with that many columns.
        if (columnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        }

        // Called only after recyclerView is assigned, since the reply sets its adapter; each time
        // the view is recreated, the logs are fetched again.
        loadEntryLogs();

        Button btnReload = (Button) view.findViewById(R.id.btnReload);

        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadEntryLogs();
            }
        });

        Button btnEntry = (Button) view.findViewById(R.id.btnEntry);

        btnEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent registerPageIntent = new Intent(getActivity(), AdminRegisterActivity.class);

                Bundle bundle = new Bundle();
                // The register screen receives the same company id under "company_id".
                bundle.putString("company_id", companyId);

                registerPageIntent.putExtras(bundle);

                startActivity(registerPageIntent);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at once when the host lacks the listener, since that listener is passed to every
        // EntryLogAdapter built in loadEntryLogs.
        if (context instanceof OnListFragmentInteractionListener) {
            listener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment holds no reference to its old activity; replies arriving
        // after detach are dropped by the isAdded checks before they reach this field.
        listener = null;
    }

    /**
     * Reads the timestamp as IST time and reformats it as yyyy-MM-dd HH:mm:ss in the device's
     * default zone, since the second formatter has no zone set. parse reads only as far as the
     * pattern needs, so anything after the minutes is ignored and seconds always come out as 00.
     * On a parse failure the input is returned unchanged.
     */
    public String formatDate(String dateString){
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

            sdf.setTimeZone(TimeZone.getTimeZone("IST"));

            Date date =sdf.parse(dateString);
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateString=sdf.format(date);
        }catch (ParseException e){
        }
        return dateString;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onEntryLogSelected(EntryLog.EntryItem item);
    }
}
