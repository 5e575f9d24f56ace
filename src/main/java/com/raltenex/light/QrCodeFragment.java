package com.raltenex.light;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.WriterException;
import com.raltenex.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A simple fragment subclass.
 * Activities that contain this fragment must implement the
 * {@link QrCodeFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class QrCodeFragment extends android.support.v4.app.Fragment {

    /**
     * Both values are read back from the arguments in onCreate(Bundle) into firstParam and secondParam;
     * nothing else in this class reads those fields.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String firstParam;
    private String secondParam;

    private UserSession session;

    private OnFragmentInteractionListener listener;

    public QrCodeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param firstParam  Parameter 1.
     * @param secondParam Parameter 2.
     * @return A new instance of fragment QrCodeFragment.
     */
    public static QrCodeFragment newInstance(String firstParam, String secondParam) {
        QrCodeFragment fragment = new QrCodeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, firstParam);
        args.putString(ARG_PARAM2, secondParam);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_doc, container, false);

        getActivity().setTitle("My QR Code");

        Button logOut = (Button) view.findViewById(R.id.btnLogout);

        // The listener reads session only when clicked, so the assignment below this registration
        // still runs first.
        logOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session.clearSession();
            }
        });

        // A UserSession is built on every view creation, so the session state is read fresh each
        // time.
        session = new UserSession(getContext());

        // With no valid session the layout is returned as inflated, with no QR image set.
        if (session.isSessionValid()) {
            SessionData sessionData = session.getSessionData();

            // Uses the device's default time zone, so the date part of the code changes at local
            // midnight.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String currentDate = sdf.format(new Date());
            // Fields are joined with ':' as "MEET:<userId>:<username>:yyyy-MM-dd"; a username that
            // itself contains ':' adds extra fields.
            String qrCodeContent = "MEET:" + sessionData.getUserId() + ":" + sessionData.getUsername() + ":" + currentDate;

            ImageView qrCodeImageView = (ImageView) view.findViewById(R.id.qrCodeImageView);

            try {
                qrCodeImageView.setImageBitmap(createQrBitmap(qrCodeContent));
            } catch (WriterException e) {
                e.printStackTrace();
            }

        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to any context that does not implement OnFragmentInteractionListener fails
        // with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Returns null, not an exception, when the encode call rejects the content with
     * IllegalArgumentException; setImageBitmap then receives null.
     */
    Bitmap createQrBitmap(String content) throws WriterException {
        BitMatrix qrMatrix = null;
        Bitmap bitmap;

        try {
            qrMatrix = new com.google.zxing.MultiFormatWriter().encode(content, com.google.zxing.BarcodeFormat.QR_CODE, 500, 500, null);
        } catch (IllegalArgumentException e) {
            return null;
        }

        // Size is taken from the matrix rather than assumed to be the requested 500x500.
        int width = qrMatrix.getWidth();
        int height = qrMatrix.getHeight();

        // Row-major, one ARGB int per module: a 500x500 matrix needs 250,000 entries, about
        // 1,000,000 bytes.
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = qrMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals width because the rows in pixels are packed with no padding.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            secondParam = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host taken in onAttach(Context).
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
    }
}
