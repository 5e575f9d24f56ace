/*
 * Shows the signed-in user's full name and username in the profile layout, and its button swaps
 * the dashboard's frame_layout over to ProfessionFragment. newInstance puts two strings into the
 * arguments, and onCreate reads them back. onAttach insists that the host activity implements
 * InteractionListener, and onDetach drops that reference.
 */
package com.raltenex.light;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.raltenex.R;

/**
 * The signed-in user's name and phone, and the way to My Profession.
 */
public class ProfileFragment extends android.support.v4.app.Fragment {

    private String scanValue;
    private String secondParam;
    private InteractionListener listener;

    public ProfileFragment() {
        // Required empty public constructor
    }

    public static ProfileFragment newInstance(String scanValue, String param2) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString("param1", scanValue);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // The title is set on the host activity each time the view is made, not once per fragment.
        getActivity().setTitle("Profile");

        UserSession session = new UserSession(getContext());
        // With no valid session the name and phone views keep whatever text the layout gives them.
        if (session.isSessionValid()) {
            SessionData sessionData = session.getSessionData();
            ((TextView) view.findViewById(R.id.tvName)).setText(sessionData.getFullName());
            ((TextView) view.findViewById(R.id.tvPhone)).setText(sessionData.getUsername());
        }

        Button professionButton = (Button) view.findViewById(R.id.btnProfession);
        professionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v4.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The transaction is committed without addToBackStack, so the profile is replaced
                // outright rather than kept beneath the new fragment.
                transaction.replace(R.id.frame_layout, ProfessionFragment.newInstance(null, null));
                transaction.commit();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InteractionListener) {
            listener = (InteractionListener) context;
        } else {
            // A host without the interface fails at attach time with a RuntimeException naming the
            // context, before any view is made.
            throw new RuntimeException(context.toString() + " must implement InteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment came from newInstance; built through the empty
        // constructor alone, both fields stay null.
        if (getArguments() != null) {
            scanValue = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface InteractionListener {
    }
}
