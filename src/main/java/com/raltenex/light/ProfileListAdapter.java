/*
 * Fills list rows with one person each: name, profession, a verification label, a picture
 * downloaded in the background, and a call button that hands the phone number to a listener.
 * getView reuses a recycled row when given one, resets the picture to a placeholder, tags the
 * ImageView with the picture's URL and starts a ProfileImageTask, which decodes the image off the
 * UI thread and sets it only if the tag still matches. Tapping the picture opens a dialog with the
 * bitmap the ImageView holds at that moment.
 */
package com.raltenex.light;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltenex.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/******************
 * LIST ADAPTER
 ******************/
public class ProfileListAdapter extends ArrayAdapter<ProfileItem> {

    public interface OnCallClickListener {
        void onCall(String phone);
    }

    private Context context;
    private ArrayList<ProfileItem> items=new ArrayList<ProfileItem>();
    /**
     * Read from the light.api.url system property, with a default when the property is unset.
     */
    private String baseUrl=System.getProperty("light.api.url", "https://api.example/API");
    boolean isActive=false;

    /**
     * Built from baseUrl during field initialization, which works because baseUrl is declared
     * above it.
     */
    private String imageBaseUrl=baseUrl+"/v1/profile_images/";
    OnCallClickListener callListener;

    public ProfileListAdapter(Context context, ArrayList<ProfileItem> items, OnCallClickListener click) {
        super(context,0,items);
        this.context=context;
        // The same list given to super is kept here, so getView and ArrayAdapter read one list.
        this.items=items;
        this.callListener=click;
    }

    private void showImageDialog(ViewGroup parent, ImageView source) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so only the btn1 button closes the dialog.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.profile_dialogue);

        ImageView image = (ImageView) dialog.findViewById(R.id.profile_image);
        // The cast requires the ImageView's drawable to be a BitmapDrawable.
        BitmapDrawable drawable = (BitmapDrawable) source.getDrawable();
        image.setImageBitmap(drawable.getBitmap());
        Button dialogButton = (Button) dialog.findViewById(R.id.btn1);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // A null convertView means no recycled row is available, so a new one is inflated;
        // otherwise the old row's views are rebound below.
        if(convertView==null){

            convertView = LayoutInflater.from(context).inflate(R.layout.profile_list_item, parent, false);
        }

                //Item Object
        final ProfileItem item=items.get(position);
        final ImageView image=(ImageView) convertView.findViewById(R.id.imageView_poster);

        // Resetting to the placeholder keeps a recycled row from showing the previous person's
        // picture while the new download runs.
        image.setImageResource(R.drawable.profile);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageDialog(parent, image);
            }
        });

        //Add image
        String poster_url = imageBaseUrl + item.getId() + ".jpg";
        // The tag must be set before the task is built, since the task copies it in its
        // constructor and compares it when the download ends; a row rebound from id 7 to id 9 gets
        // a tag ending in 9.jpg, so the late result for 7.jpg is dropped.
        image.setTag(poster_url);
        // A new download starts on every getView call, including when the same row is bound again.
        new ProfileImageTask(image).execute(new String[]{poster_url});

        //Add for Name
        TextView txt_name=(TextView) convertView.findViewById(R.id.textView_name);
        txt_name.setText(item.getName());

        //Add profesion
        TextView txt_profession_description=(TextView) convertView.findViewById(R.id.textView_profession_description);
        txt_profession_description.setText(item.getProfession());

        //Add phone
        final String phone=item.getPhone();


        TextView txt_verification_positive = (TextView) convertView.findViewById(R.id.textView_verification_positive);
        TextView txt_verification_negative = (TextView) convertView.findViewById(R.id.textView_verification_negative);

        // Only the exact string "1" counts as verified; any other value shows the pending label.
        // The other label is hidden and blanked so a recycled row keeps no stale text.
        if(item.getVerificationStatus().equals("1")) {
            txt_verification_negative.setVisibility(View.INVISIBLE);
            txt_verification_positive.setVisibility(View.VISIBLE);
            txt_verification_positive.setText("Aadhar Verified");
            txt_verification_negative.setText("");
        } else {
            txt_verification_negative.setVisibility(View.VISIBLE);
            txt_verification_positive.setVisibility(View.INVISIBLE);
            txt_verification_positive.setText("");
            txt_verification_negative.setText("Aadhar Verification Pending");
        }



       //Call Button
       ImageButton call_button = (ImageButton) convertView.findViewById(R.id.button1);
        call_button.setOnClickListener(new View.OnClickListener() {



            @Override
            public void onClick(View v) {
                String uri="tel:" + phone;
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse(uri));
                // The phone is captured when the row is bound, so a tap reports this row's number
                // even after scrolling.
                callListener.onCall(phone);
            }
        });


        return convertView;

    }

    private class ProfileImageTask extends AsyncTask{
        ImageView imageView;
        Object posterUrl;

        public ProfileImageTask(ImageView imageView){
            this.imageView=imageView;
            // Captures the URL tag at creation; setBitmap compares it with the tag the ImageView
            // holds at completion.
            this.posterUrl=imageView.getTag();
        }

        protected Bitmap decodeBitmap(String... url){
            Bitmap bitmap=null;

            // Opening, reading and decoding all run inside try-with-resources, so the stream is
            // closed and any exception leaves bitmap null.
            try (InputStream inputStream=new URL(url[0]).openStream()) {
                bitmap= BitmapFactory.decodeStream(inputStream);
            }catch (Exception e){
                e.printStackTrace();
            }

            return bitmap;
        }



        /**
         * Runs on the UI thread through onPostExecute; a null bitmap clears the image. A row that
         * was bound to another person since the download started keeps its own picture.
         */
        protected void setBitmap(Bitmap bitmap){
            if (!posterUrl.equals(imageView.getTag()))
                return;
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute receives a String[] as its varargs array, which is why this cast succeeds.
            return decodeBitmap((String[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            setBitmap((Bitmap) o);
        }
    }



}
