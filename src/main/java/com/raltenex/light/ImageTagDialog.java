/*
 * Builds a dialog that shows an image downloaded for a tag id and reports presses of its OK button
 * to the caller's listener. The constructor inflates the layout and wires up the button.
 * loadTagImage then builds the image URL and starts an AsyncTask, which downloads and decodes the
 * image off the UI thread and places it in the view in onPostExecute. show applies the window
 * settings after the dialog is built.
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
import android.widget.ImageView;

import com.raltenex.R;

import java.io.InputStream;
import java.net.URL;

public class ImageTagDialog extends AlertDialog.Builder
{
    /**
     * Taken from the system property "light.api.url", or from the default when that property is
     * unset.
     */
    private String baseUrl = System.getProperty("light.api.url", "https://www.service-host.example/API");
    /**
     * Field initializers run in textual order, so baseUrl is already set when this line runs.
     */
    private String tagUrl = baseUrl+"/v1/tag_images/";
    private ImageView tagImage;
    public interface TagDismissListener {
        void onTagDismissed(String dismissData);
    }
    public  ImageTagDialog(Activity activity , final TagDismissListener listener)
    {
        // CATCH ACTIVITY AND LISTENER FROM CALLING ACTIVITY
        super(new ContextThemeWrapper(activity, R.style.AppTheme));
        // INITIALIZE PROMPT
        View promptsView = LayoutInflater.from(activity).inflate(R.layout.dialog_tag_image, null);
        this.setView(promptsView);
        // ADD ELEMENTS TO THE PROMPT DIALOG
        tagImage = (ImageView) promptsView.findViewById(R.id.ivTag);
        // SET DIALOG OK BUTTON
        this.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int id)
                    {
                        // The listener may be null, and when present it always receives an empty
                        // string.
                        if(listener!=null)
                            listener.onTagDismissed("");
                    }
                });
    }
    public ImageTagDialog loadTagImage(String tagId){
        // For tag id "abc" the URL is tagUrl followed by "abc.jpg".
        String imgUrl = tagUrl + tagId + ".jpg";
        new ImageLoadTask(tagImage).execute(imgUrl);
        // Returning the builder lets calls chain, for example loadTagImage(id).show().
        return this;
    }
    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap>
    {
        ImageView imageView = null;
        public ImageLoadTask (ImageView imageView)
        {
            this.imageView = imageView;
        }
        protected Bitmap decodeBitmap(String... imgURL)
        {
            String url = imgURL[0];
            Bitmap bitmap = null;
            // The try-with-resources block closes the stream. Any failure in opening or decoding
            // is only printed and leaves the bitmap null.
            try (InputStream in = new URL(url).openStream())
            {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // log error
                e.printStackTrace();
            }
            return bitmap;
        }
        protected void showBitmap(Bitmap bitmap)
        {
            // A null bitmap clears the image, but the view is still made visible.
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        }
        @Override
        protected Bitmap doInBackground(String... imgURL)
        {
            return decodeBitmap(imgURL);
        }
        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            showBitmap(bitmap);
        }
    }
    @Override
    public AlertDialog show()
    {
        AlertDialog dialog = super.show();
        Window window = dialog.getWindow();
        if (window != null)
        {
            // Asks for the soft keyboard to stay visible while this dialog's window is shown.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        return dialog;
    }
}
