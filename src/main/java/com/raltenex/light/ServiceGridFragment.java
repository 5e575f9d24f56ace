/*
 * Shows a grid of professions once camera and location permissions are granted, and opens the
 * provider search for the tapped entry. onCreateView lists the required permissions and requests
 * any that are missing. It builds the grid only when none were missing. After a full grant,
 * onRequestPermissionsResult detaches and reattaches the fragment so the view is built again. A
 * tap replaces the frame_layout content with a SearchResultFragment for that profession.
 */
package com.raltenex.light;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.raltenex.R;

import java.util.ArrayList;

public class ServiceGridFragment extends android.support.v4.app.Fragment
{

    Boolean enabled = false;
    private String baseUrl = System.getProperty("light.api.url", "https://ccc.service-host.example/API");
    LocationTracker locationTracker;
    private String incidentUrl = baseUrl+"/v1/Incident/";
    private ArrayList<String>cachedItems = new ArrayList<>();
    /**
     * Rebuilt on each onCreateView, and checked again in onRequestPermissionsResult.
     */
    private ArrayList<String> requiredPermissions = new ArrayList<>();
    private ArrayList<String> missingPermissions;
    GridView serviceGrid;

    private OnServiceInteractionListener listener;
    private String argument1;
    private String argument2;
    /**
     * True on API 23 and above, where permissions are granted at runtime.
     */
    private boolean needsRuntimePermissions()
    {
        return Build.VERSION.SDK_INT > 22;
    }
    public ServiceGridFragment() {
        // Required empty public constructor
    }
    /**
     * The keys "param1" and "param2" must match the ones read back in onCreate(Bundle).
     */
    public static ServiceGridFragment newInstance(String param1, String param2)
    {
        ServiceGridFragment fragment = new ServiceGridFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Returns the permissions not yet granted, in input order. An empty input gives an empty list.
     */
    private ArrayList filterNotGranted(ArrayList<String> arrayList)
    {
        ArrayList notGranted = new ArrayList();
        for (String permission:arrayList
             ) {
            if(!isGranted(permission))
                notGranted.add(permission);
        }
        return notGranted;
    }
    /**
     * Below API 23 every permission counts as granted. From API 23 on, the answer comes from
     * ContextCompat.checkSelfPermission.
     */
    private boolean isGranted(String permission)
    {
        return !needsRuntimePermissions() || Build.VERSION.SDK_INT < 23 || android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;

    }
    /**
     * professionNames, icons and selectedIcons are parallel arrays: index 12 is AC_REPAIR with the
     * ac and ac_selected drawables. Adding or removing a service means changing all three arrays
     * at the same index.
     */
    String[] professionNames = { "PROPERTY_AGENT", "COURIER", "BEAUTICIAN", "TUTOR_I_TO_V", "TUTOR_V_TO_X", "TUTOR_XI_XII", "CIVIL_CONSTRUCTOR", "PLUMBER", "CARPENTER", "PAINTER", "MAID", "ELECTRICIAN", "AC_REPAIR", "FRIDGE_REPAIR", "WASH_MACHINE", "GEYSER_REPAIR", "TV_REPAIR", "DRYCLEANER", "PEST_CONTROL", "LAPTOP_REPAIR", "MICROWAVE_REPAIR", "MIXIE_REPAIR",  "MOBILE_REPAIR", "SOFA_CLEANER", "MASSAGE", "YOGA", "MUSIC_CLASS", "DANCE_CLASS", "NUTRITIONIST", "FITNESS", "INTERNET", "FORIEGN_LANGUAGE", "TIFFIN_CENTER",  "CAR_CLEANER", "MEHNDI", "CA", "PHOTOGRAPHER", "LAWYER", "PACKERS_MOVERS", "PARTY_CATERER", "CCTV_SERVICE", "GARDNER"
    };
    int[] icons = {R.drawable.propertybroker, R.drawable.courier, R.drawable.beautician, R.drawable.maths, R.drawable.science, R.drawable.tutor, R.drawable.civil_constructor, R.drawable.plumber, R.drawable.carpenters, R.drawable.painter, R.drawable.kitchen_cleaner, R.drawable.electricians, R.drawable.ac, R.drawable.fridge, R.drawable.washing_machine, R.drawable.geyser, R.drawable.tv, R.drawable.dry_cleaner, R.drawable.pest_control, R.drawable.laptop, R.drawable.microwave, R.drawable.mixie, R.drawable.mobile, R.drawable.sofa_cleaner,R.drawable.massage, R.drawable.yoga, R.drawable.guitar, R.drawable.bollywood_dance, R.drawable.nutritionist, R.drawable.fitness, R.drawable.wifi, R.drawable.french, R.drawable.tiffin_service, R.drawable.car_cleaner, R.drawable.bridal_mehendi_artist, R.drawable.chartered_accountant, R.drawable.photographer, R.drawable.lawyer, R.drawable.movers_packers, R.drawable.party_caterer, R.drawable.cctv, R.drawable.gardner};
    int[] selectedIcons = {R.drawable.propertybroker_selected, R.drawable.courier_selected, R.drawable.beautician_selected, R.drawable.maths_selected, R.drawable.science_selected, R.drawable.tutor_selected, R.drawable.civil_constructor_selected, R.drawable.plumber_selected, R.drawable.carpenters_selected, R.drawable.painter_selected, R.drawable.kitchen_cleaner_selected, R.drawable.electrician_selected, R.drawable.ac_selected, R.drawable.fridge_selected, R.drawable.washing_machine_selected, R.drawable.geyser_selected, R.drawable.tv_selected, R.drawable.dry_cleaner_selected, R.drawable.pest_control_selected, R.drawable.laptop_selected, R.drawable.microwave_selected, R.drawable.mixie_selected, R.drawable.mobile_selected, R.drawable.sofa_cleaner_selected,R.drawable.massage_selected, R.drawable.yoga_selected,R.drawable.guitar_selected,R.drawable.bollywood_dance_selected, R.drawable.nutritionist_selected,R.drawable.fitness_selected, R.drawable.wifi_selected,R.drawable.french_selected,R.drawable.tiffin_service_selected,R.drawable.car_cleaner_selected,R.drawable.bridal_mehendi_artist_selected,R.drawable.chartered_accountant_selected,R.drawable.photographer_selected,R.drawable.lawyer_selected,R.drawable.movers_packers_selected,R.drawable.party_caterer_selected,R.drawable.cctv_selected,R.drawable.gardner_selected};
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_iam, container, false);
        getActivity().setTitle("Search Services");
        // Clearing first keeps repeated onCreateView calls from adding the same permissions twice.
        requiredPermissions.clear();
        requiredPermissions.add(Manifest.permission.CAMERA);
        requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        requiredPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        missingPermissions = filterNotGranted(requiredPermissions);
        // The permission request is asynchronous. The grid check below uses the list taken before
        // the request, so a grant made in the dialog shows the grid when onRequestPermissionsResult
        // creates this view again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 101 is matched in onRequestPermissionsResult.
            if (missingPermissions.size()>0)
                requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), 101);
        }
        locationTracker = new LocationTracker(getActivity());
        // With any permission missing, the inflated layout is returned with no grid adapter or
        // click handling.
        if(missingPermissions.size() == 0) {
            GridAdapter adapter = new GridAdapter(getActivity(), professionNames, icons, selectedIcons);
            serviceGrid = (GridView) view.findViewById(R.id.grid_view_image_text);
            serviceGrid.setAdapter(adapter);
            serviceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,
                                        View v, int position, long id) {
                    // These names have no spaces and are already upper case, so they pass through
                    // unchanged: position 7 sends "PLUMBER".
                    SearchResultFragment fragment = SearchResultFragment.newInstance(professionNames[position].replace(' ', '_').toUpperCase(), null);
                    if (fragment != null) {
                        android.support.v4.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        // The transaction is not added to the back stack, so Back does not return
                        // to this grid.
                        transaction.replace(R.id.frame_layout, fragment);
                        transaction.commit();
                    }
                }
            });
        }
    return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Rechecks every required permission rather than grantResults, so a partial grant leaves
        // the view as it is. Detaching and reattaching runs onCreateView again.
        if (requestCode == 101 && filterNotGranted(requiredPermissions).size() == 0)
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnServiceInteractionListener, or attaching fails with a
        // RuntimeException.
        if (context instanceof OnServiceInteractionListener) {
            listener = (OnServiceInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Both arguments are stored, and nothing else in this class reads them.
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener taken in onAttach(Context).
        listener = null;
    }

    public interface OnServiceInteractionListener {


    }

}
