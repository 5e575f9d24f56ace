/*
 * Builds an alert dialog that shows a title, an image fetched over HTTP and an editable note, and
 * reports the note through InputCallback when OK or Cancel is pressed. The constructor inflates
 * the layout and wires both buttons. populate fills the views, stores the log id and starts an
 * ImageDownloadTask. That task loads the image off the main thread and sets it into the view once
 * it finishes.
 */
package com.raltenex.light;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltenex.R;

import java.io.InputStream;

public class ImageInputDialog extends AlertDialog.Builder {

	private EditText inputField;
    private TextView titleView;
    private ImageView profileImage;
    /**
     * The API root comes from the system property light.api.url when it is set, else from the
     * fallback shown.
     */
    private String baseUrl = System.getProperty("light.api.url", "https://api.example/API");
    /**
     * Built once from baseUrl when the object is created, so later changes to the property do not
     * move it.
     */
    private String profileImageUrl = baseUrl + "/v1/profile_images/";
    private String logId = "";

    public ImageInputDialog(Activity activity, final ImageInputDialog.InputCallback callback) {
		super(new ContextThemeWrapper(activity, R.style.AppTheme));
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view = layoutInflater.inflate(R.layout.dialog_input_sender_number, null);
		setView(view);
		inputField = view.findViewById(R.id.etNotes);
        titleView = view.findViewById(R.id.titleText);
        profileImage = view.findViewById(R.id.ivProfile);
        // Passes the log id stored by populate, or the initial empty logId if populate was never
        // called, together with the typed note.
        setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callback != null) {
					callback.onSave(logId, String.valueOf(inputField.getText()));
				}
			}
		});
		setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
				if (callback != null) {
					// Cancel reports only the note; the log id is not passed.
					callback.onCancel(String.valueOf(inputField.getText()));
				}
			}
		});
	}

    public ImageInputDialog populate(String tag, String title, String imageRef, String logId, String value) {
        inputField.setText(value);
        titleView.setText(title);
        this.logId = logId;
        // For imageRef "42" the image is fetched from profileImageUrl followed by "42.jpg".
        String imageUrl = profileImageUrl + imageRef + ".jpg";
        // Each populate call starts a separate download.
        new ImageDownloadTask(profileImage).execute(imageUrl);
		// Returning the builder lets callers chain populate(...) before show().
		return this;
	}

	@Override
	public AlertDialog show() {
		AlertDialog dlg = super.show();
		Window window = dlg.getWindow();
		if (window != null) {
			// Asks for the keyboard to appear as soon as the dialog opens, so the note can be
			// typed at once.
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		return dlg;
	}

    private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

        ImageView imageView;

        public ImageDownloadTask(ImageView imageView){
            this.imageView = imageView;
        }

        protected Bitmap doInBackground(String... urls){
            return decodeBitmap(urls);
        }

        protected void onPostExecute(Bitmap result){
            showBitmap(result);
        }

        /**
         * Reads only the first URL. Any failure in opening or decoding is printed and yields null,
         * and try-with-resources closes the stream either way.
         */
        protected Bitmap decodeBitmap(String... urls){
            String url = urls[0];
            Bitmap bitmap = null;
            try (InputStream inputStream  = new java.net.URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            }catch(Exception e){
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Runs on the main thread via onPostExecute. A null bitmap clears the image, and the view
         * is made visible in both cases.
         */
        protected void showBitmap(Bitmap bitmap){
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        }
    }

	public interface InputCallback {
        void onSave(String logId, String note);
		void onCancel(String note);
	}
}
