/*
 * Lets an admin look up a user by a 10-digit mobile number, confirm them with a one-time code and
 * post an entry-log record for a company, optionally capturing and uploading a profile photo. The
 * check button validates the number and asks the server for the user. An unknown number is first
 * registered with a placeholder name and a random password, then looked up again, and a found user
 * gets an OTP resent. The submit button validates the form, checks the OTP, posts the entry log
 * and restarts the screen. Volley requests share one progress dialog field, and the camera path
 * hands a file path from capture to resize to upload.
 */
package com.raltenex.light;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltenex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminRegisterActivity extends AppCompatActivity {
    /**
     * Every endpoint below is built from this base when the activity is created, and the
     * "light.api.url" system property overrides it, so a changed property only affects activities
     * created afterwards.
     */
    private String apiBaseUrl = System.getProperty("light.api.url", "https://api.gatekeeper.example/API");
    private String getUserByPhoneUrl = apiBaseUrl + "/v1/users/GateAdmingetUserDetailByPhone";
    private String registerUrl = apiBaseUrl + "/v1/users";
    private String resendOtpUrl = apiBaseUrl + "/v1/users/resendOTP";
    private String uploadPictureUrl = apiBaseUrl + "/v1/users/upload_pic";
    private String profileImagesUrl = apiBaseUrl + "/v1/profile_images/";
    private String validateOtpUrl = apiBaseUrl + "/v1/users/validateOTP";
    private String entryLogUrl = apiBaseUrl + "/v1/EntryLog/";
    private EditText mobileInput, fullNameInput, otpInput, notesInput;
    /**
     * The button handlers copy phone, otp, flatNumber and fullName from the inputs before each
     * request reads them. createImageFile sets photoPath, which the camera result and the upload
     * task read back. companyId comes from the launch intent.
     */
    private String phone, flatNumber, otp, fullName, photoPath, companyId;
    private ImageView profileImage;
    private TextView takePictureText, uploadPictureText, nameText;
    /**
     * Set only when the lookup finds the user; once it is true, validateForm stops requiring a
     * full name.
     */
    private boolean userFound = false;
    private UserSession sessionManager;
    /**
     * Shared by every Volley call. showProgressDialog replaces it each time, so each response
     * listener dismisses whichever dialog was shown most recently.
     */
    private ProgressDialog progressDialog;

    /**
     * Picks a downsampling factor: the smaller of the rounded height and width ratios, raised
     * until the decoded pixel count is at most twice the requested area. For a 4000-wide, 300-tall
     * image against 200 by 200, the ratios are 2 and 20, giving 2. Then 1,200,000 pixels over 4 is
     * 300,000 and over 9 about 133,333, both above the 80,000 cap, while over 16 is 75,000, so 4
     * is returned. An image no larger than the target in either dimension keeps 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int requiredWidth, int requiredHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > requiredHeight || width > requiredWidth) {
            inSampleSize = Math.round((float) height / requiredHeight);
            final int widthRatio = Math.round((float) width / requiredWidth);
            inSampleSize = inSampleSize < widthRatio ? inSampleSize : widthRatio;
            final float totalPixels = width * height;
            final float totalReqPixelsCap = requiredWidth * requiredHeight * 2;
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes in two passes over fresh streams from the content resolver. The first pass reads
     * only the dimensions; the second decodes at the sample size computed against a fixed 200 by
     * 200 target. The result is then rotated to match its EXIF orientation.
     */
    public static Bitmap decodeSampledBitmap(Context applicationContext, Uri selectedImage, int requiredHeight, int requiredWidth) throws IOException {
        InputStream imageStream = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        imageStream = applicationContext.getContentResolver().openInputStream(selectedImage);
        // With inJustDecodeBounds set, this returns no bitmap and only fills outWidth and
        // outHeight, which is why the stream is reopened for the real decode.
        BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();
        options.inSampleSize = calculateInSampleSize(options, 200, 200);
        options.inJustDecodeBounds = false;
        imageStream = applicationContext.getContentResolver().openInputStream(selectedImage);
        Bitmap img = BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();
        // rotateIfRequired reads EXIF from the URI's path, so this expects a file URI such as the
        // one built in onActivityResult.
        img = rotateIfRequired(img, selectedImage);
        return img;
    }

    /**
     * Rotates through a Matrix into a new bitmap and recycles the source, so callers must use only
     * the returned bitmap afterwards.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return rotatedBitmap;
    }

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees. Any other value, including a
     * missing tag that falls back to normal, returns the input unchanged.
     */
    private static Bitmap rotateIfRequired(Bitmap img, Uri input) throws IOException {
        ExifInterface ei = new ExifInterface(input.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(img, 270);
            default:
                return img;
        }
    }

    /**
     * Reads a flag from the private "camera_pref" file, giving false when the key was never
     * written; it pairs with setBooleanPref for the "ALLOWED" flag.
     */
    public static Boolean getBooleanPref(Context context, String key) {
        SharedPreferences myPrefs = context.getSharedPreferences("camera_pref", Context.MODE_PRIVATE);
        return myPrefs.getBoolean(key, false);
    }

    /**
     * Opens the system details screen for this app's package so the user can grant the camera
     * permission by hand; a null activity does nothing. The flags start that screen in its own
     * task and keep it out of history and recents.
     */
    public static void openAppSettings(Activity context) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
        }
    }

    /**
     * commit stores the value synchronously on the calling thread, so a following getBooleanPref
     * already sees it.
     */
    public static void setBooleanPref(Context context, String key, Boolean value) {
        SharedPreferences myPrefs = context.getSharedPreferences("camera_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        prefsEditor.putBoolean(key, value);
        prefsEditor.commit();
    }

    /**
     * Posts the entry-log record with the session token. user_id, name and phone come from the OTP
     * validation reply, and notes carries the flat number. Only a true success produces the
     * confirmation dialog. After the user confirms it, the activity finishes and relaunches its
     * own intent with the same company_id, giving a fresh form.
     */
    private void submitEntryLog(final String company_id, final String user_id, final String name, final String phone, final String user_access, final String notes) {

        showProgressDialog();

        final JSONObject jsonRequest = new JSONObject();

        try {
            jsonRequest.put("company_id", company_id);
            jsonRequest.put("user_id", user_id);
            jsonRequest.put("name", name);
            jsonRequest.put("phone", phone);
            // The notes key is left out entirely when the text is empty instead of being sent as
            // an empty string.
            if (!notes.isEmpty()) {
                jsonRequest.put("notes", notes);
            }
            jsonRequest.put("user_access", user_access);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        com.android.volley.toolbox.JsonObjectRequest jsObjRequest = new com.android.volley.toolbox.JsonObjectRequest
                (com.android.volley.Request.Method.POST, entryLogUrl, jsonRequest, new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // Dismissed before the reply is inspected, so the dialog closes whether or
                        // not the reply parses.
                        progressDialog.dismiss();

                        try {
                            if (response.getBoolean("success")) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AdminRegisterActivity.this);
                                alertDialogBuilder.setTitle("Confirmaton");
                                alertDialogBuilder.setMessage("Log has been entered succesfully");
                                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        AdminRegisterActivity.this.finish();
                                        // Reusing getIntent relaunches this same screen, and the
                                        // bundle puts company_id back under the key onCreate
                                        // reads.
                                        Intent intent = getIntent();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("company_id", company_id);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    }
                                });
                                alertDialogBuilder.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError arg0) {
                        progressDialog.dismiss();
                    }
                }) {
            // The token is fetched from the stored session each time Volley asks for headers and
            // is sent as the Authorization value exactly as stored.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                sessionManager = new UserSession(getApplicationContext());
                SessionData sessionData = sessionManager.getSessionData();
                headers.put("Authorization", sessionData.getToken());
                return headers;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    /**
     * Replaces the shared progressDialog field. The dialog is not cancelable, so only a response
     * or error listener closes it.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(AdminRegisterActivity.this);
        progressDialog.setMessage("Signing Up.. Please wait...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Looks the phone number up on the server. A found user has their name shown, userFound set
     * and an OTP resent. A not-found reply shows the name input and registers the number, and the
     * registration success handler calls this method again.
     */
    private void checkUserByPhone() {

        showProgressDialog();

        final JSONObject jsonRequest = new JSONObject();

        try {
            jsonRequest.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        com.android.volley.toolbox.JsonObjectRequest jsObjRequest = new com.android.volley.toolbox.JsonObjectRequest
                (com.android.volley.Request.Method.POST, getUserByPhoneUrl, jsonRequest, new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // Dismissed before resendOtp below creates its own dialog, so the field
                        // then points at the new one.
                        progressDialog.dismiss();

                        try {
                            if (response.getBoolean("success")) {

                                resendOtp();
                                JSONObject user = response.getJSONObject("user");
                                nameText.setText(user.getString("name"));
                                userFound = true;
                                // Registration stores the name "no_name", so the name input is
                                // hidden only for users who already have a real name. After the
                                // registration path it was made visible and stays that way.
                                if (!user.get("name").equals("no_name")) {
                                    fullNameInput.setVisibility(View.INVISIBLE);
                                }
                                // When pic_is_validated is "2", the server photo is loaded from
                                // profileImagesUrl plus the user's _id and ".jpg", and both photo
                                // controls are hidden. Any other value leaves the image view
                                // visible for a new capture.
                                if (user.getString("pic_is_validated").equals("2")) {
                                    String profilePicUrl = profileImagesUrl + user.getString("_id") + ".jpg";
                                    takePictureText.setVisibility(View.INVISIBLE);
                                    uploadPictureText.setVisibility(View.INVISIBLE);
                                    new ImageLoadTask(profileImage).execute(profilePicUrl);
                                } else {
                                    profileImage.setVisibility(View.VISIBLE);
                                }
                            } else if (!response.getBoolean("success")) {
                                // Trace for a new number: this registers it, and the registration
                                // success calls checkUserByPhone again. That second lookup finds
                                // the user named "no_name", so it resends the OTP and leaves this
                                // input visible for the real name.
                                fullNameInput.setVisibility(View.VISIBLE);
                                registerUser();
                            } else {
                                android.widget.Toast.makeText(getApplicationContext(), "No Return Value", android.widget.Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            android.widget.Toast.makeText(getApplicationContext(), "Error on JSON", android.widget.Toast.LENGTH_SHORT).show();
                        }
                    }
                },     // to accept any Response success
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError arg0) {
                        progressDialog.dismiss();
                        android.widget.Toast.makeText(getApplicationContext(), "Error on Call",
                                android.widget.Toast.LENGTH_SHORT).show();
                    }
                }       // to catch Error
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                sessionManager = new UserSession(getApplicationContext());
                SessionData sessionData = sessionManager.getSessionData();
                headers.put("Authorization", sessionData.getToken());
                return headers;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    /**
     * Creates an account for the phone number with the placeholder name "no_name", which
     * checkUserByPhone later tests for.
     */
    private void registerUser() {

        showProgressDialog();

        Random r = new SecureRandom();
        // A random 130-bit password, sent as both password and confirmation.
        String random_password = new BigInteger(130, r).toString(32);
        final JSONObject jsonRequest = new JSONObject();

        try {
            jsonRequest.put("phone", phone);
            jsonRequest.put("password", random_password);
            jsonRequest.put("password_confirmation", random_password);
            jsonRequest.put("name", "no_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        com.android.volley.toolbox.JsonObjectRequest jsObjRequest = new com.android.volley.toolbox.JsonObjectRequest
                (com.android.volley.Request.Method.POST, registerUrl, jsonRequest, new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        progressDialog.dismiss();

                        try {
                            // On success, control goes back to the lookup, which now finds the new
                            // user and sends the OTP.
                            if (response.getBoolean("success")) {
                                checkUserByPhone();
                            } else if (!response.getBoolean("success")) {
                                mobileInput.setError("Mobile number already registered!");
                                mobileInput.requestFocus();
                            } else {
                                android.widget.Toast.makeText(getApplicationContext(), response.getString("message"), android.widget.Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mobileInput.setError("Registration Failed");
                        }
                    }
                },     // to accept any Response success
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError arg0) {
                        progressDialog.dismiss();
                        // Any network or HTTP error is reported on the mobile field as an already
                        // registered number.
                        mobileInput.setError("Mobile Number already registered!");
                        mobileInput.requestFocus();
                    }
                }       // to catch Error
        );
        VolleySingleton.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    /**
     * Asks the server to send a fresh OTP to the current phone number. The reply only closes the
     * dialog, and no message is shown either way.
     */
    private void resendOtp() {

        showProgressDialog();

        final JSONObject jsonRequest = new JSONObject();

        try {
            jsonRequest.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        com.android.volley.toolbox.JsonObjectRequest jsObjRequest = new com.android.volley.toolbox.JsonObjectRequest
                (com.android.volley.Request.Method.POST, resendOtpUrl, jsonRequest, new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        progressDialog.dismiss();

                        try {
                            boolean success = response.getBoolean("success");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError arg0) {
                        progressDialog.dismiss();
                    }
                });
        VolleySingleton.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    /**
     * Accepts exactly ten ASCII digits, after the click handler has lowercased and trimmed the
     * text. An empty string gets its own message, while "98765 43210" or an 11-digit number fails
     * the pattern.
     */
    private boolean validatePhone() {
        boolean valid = false;

        if ("".equals(phone)) {
            mobileInput.setError("Mobile Number cannot be empty");
            mobileInput.requestFocus();
        } else if (!Pattern.matches("\\d{10}", phone)) {
            mobileInput.setError("Not a valid mobile number");
            mobileInput.requestFocus();
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Checks in order and stops at the first failure, so only one error shows at a time: the name
     * (only when userFound is false), then the OTP, then the flat number.
     */
    private boolean validateForm() {
        boolean valid = false;

        if (!userFound && ("".equals(fullName))) {
            fullNameInput.setError("Full Name cannot be empty");
            fullNameInput.requestFocus();
        } else if ("".equals(otp)) {
            otpInput.setError("OTP cannot be empty");
            otpInput.requestFocus();
        } else if ("".equals(flatNumber)) {
            // The flat number is typed into notesInput, so its error goes there; unlike the other
            // checks, focus is not moved.
            notesInput.setError("Flat Number cannot be empty");
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Starts the camera app, which writes its full-size photo into a file created here and handed
     * over as a FileProvider content URI. Request code 1 is the one onActivityResult handles.
     * Nothing starts when no camera app resolves the intent or the file cannot be created.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }

            if (photoFile != null) {
                // The authority string must match a FileProvider declared for the app, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                        "com.raltenex.android.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 1);
            }
        }
    }

    private File createImageFile() throws IOException {
        // createTempFile inserts a unique random part between the prefix and ".jpg", so two
        // captures within the same second still get distinct files.
        String imageFileName = "PHOTO_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String storageDir = Environment.DIRECTORY_PICTURES;
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                getExternalFilesDir(storageDir)      /* directory */
        );
        // photoPath must be set before the camera is launched, because onActivityResult and the
        // upload task read it back from this field.
        photoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Explains why the camera is needed. ALLOW requests the permission again with code 100, and
     * DONT ALLOW closes the whole screen.
     */
    private void showPermissionRationale() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // Setting Dialog Title
        alertDialog.setTitle("Alert");
        // Setting Dialog Message
        alertDialog.setMessage("App needs to access the Camera.");
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "DONT ALLOW", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AdminRegisterActivity.this.finish();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ALLOW", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ActivityCompat.requestPermissions(AdminRegisterActivity.this,
                        new String[]{android.Manifest.permission.CAMERA},
                        100);
            }
        });
        alertDialog.show();
    }

    /**
     * Shown once the "ALLOWED" flag records that the permission was refused without a rationale.
     * SETTINGS opens the app's system page, and DONT ALLOW just closes the dialog.
     */
    private void showSettingsDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // Setting Dialog Title
        alertDialog.setTitle("Alert");
        // Setting Dialog Message
        alertDialog.setMessage("App needs to access the Camera.");
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "DONT ALLOW", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "SETTINGS", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openAppSettings(AdminRegisterActivity.this);
            }
        });
        alertDialog.show();
    }

    /**
     * Sends the phone number, the entered name and the OTP for checking. A valid OTP returns the
     * user record, whose _id, name and phone go straight into submitEntryLog with user_access "0"
     * and the flat number as notes.
     */
    private void validateOtp() {

        showProgressDialog();

        final JSONObject jsonRequest = new JSONObject();

        try {
            jsonRequest.put("phone", phone);
            jsonRequest.put("name", fullName);
            jsonRequest.put("otp_generated", otp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        com.android.volley.toolbox.JsonObjectRequest jsObjRequest = new com.android.volley.toolbox.JsonObjectRequest
                (com.android.volley.Request.Method.POST, validateOtpUrl, jsonRequest, new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        progressDialog.dismiss();

                        try {
                            if (response.getBoolean("success")) {
                                JSONObject user = response.getJSONObject("user");
                                submitEntryLog(companyId, user.getString("_id"), user.getString("name"), user.getString("phone"), "0", flatNumber);
                            } else {
                                otpInput.setError("Invalid OTP!");
                                otpInput.requestFocus();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },     // to accept any Response success
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError arg0) {
                        progressDialog.dismiss();
                        // Network and HTTP errors are shown the same way as a rejected OTP.
                        otpInput.setError("Invalid OTP!");
                        otpInput.requestFocus();
                    }
                }       // to catch Error
        );
        VolleySingleton.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    /**
     * Handles the camera result for request code 1. The photo at photoPath is decoded downsampled
     * and upright, scaled to 200 pixels wide and written back over the same file as JPEG at
     * quality 80. It is then shown in the image view and the upload control is revealed. A
     * cancelled capture or a missing file changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                File file = new File(photoPath);
                Uri imageUri;
                boolean exists = file.exists();
                try {
                    if (exists) {
                        Bitmap bitmap, resizedBitmap;
                        bitmap = decodeSampledBitmap(getApplicationContext(), Uri.fromFile(file), profileImage.getHeight(), profileImage.getWidth());
                        int width = 200;
                        // The height keeps the aspect ratio: a 300 by 400 decode becomes 200 by
                        // (int)(400 × 200 / 300) = 266.
                        resizedBitmap = Bitmap.createScaledBitmap(
                                bitmap, width, (int) (bitmap.getHeight() * ((double) width / (double) bitmap.getWidth())), true);
                        try {
                            // Overwriting photoPath means the upload task later sends this small
                            // JPEG instead of the camera's full-size file.
                            FileOutputStream out = new FileOutputStream(photoPath);
                            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            out.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        File imgFile = new File(photoPath);
                        imageUri = Uri.fromFile(imgFile);
                        profileImage.setImageURI(imageUri);
                        uploadPictureText.setVisibility(View.VISIBLE);
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads company_id from the launch intent and wires the check and submit buttons and the two
     * photo controls. The check button hides the name input before the lookup decides whether to
     * show it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        sessionManager = new UserSession(getApplicationContext());

        Intent intent = getIntent();
        companyId = intent.getStringExtra("company_id");

        setContentView(R.layout.admin_activity_register);

        mobileInput = (EditText) findViewById(R.id.etMobileNumber);
        fullNameInput = (EditText) findViewById(R.id.etFullName);
        otpInput = (EditText) findViewById(R.id.etOTP);
        notesInput = (EditText) findViewById(R.id.etNotes);
        Button checkButton = (Button) findViewById(R.id.btnSubmit);
        Button submitButton = (Button) findViewById(R.id.btnEntry);

        checkButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Both handlers re-read the inputs at click time, so editing the number between
                // check and submit sends the new number.
                phone = mobileInput.getText().toString().toLowerCase().trim();
                fullNameInput.setVisibility(View.INVISIBLE);
                if (validatePhone())
                    checkUserByPhone();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                phone = mobileInput.getText().toString().toLowerCase().trim();
                otp = otpInput.getText().toString().trim();
                flatNumber = notesInput.getText().toString().trim();
                fullName = fullNameInput.getText().toString().trim();
                if (validateForm())
                    validateOtp();
            }
        });

        nameText = (TextView) findViewById(R.id.tvName);
        profileImage = (ImageView) findViewById(R.id.ivProfile);
        takePictureText = (TextView) findViewById(R.id.tvTakePicture);
        uploadPictureText = (TextView) findViewById(R.id.tvUploadPicture);
        takePictureText.setOnClickListener(cameraClickListener);
        uploadPictureText.setOnClickListener(uploadClickListener);
    }

    /**
     * Handles the code-100 camera request. For each denied permission, Android reports whether a
     * rationale should be shown. If so, the explanation dialog appears again. If not, the user has
     * chosen not to be asked again, and "ALLOWED" is stored as true so the next camera tap goes to
     * the settings dialog instead.
     */
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] perms, int[] res) {
        boolean showRationale = false;
        switch (reqCode) {
            case 100:

                for (int i = 0; i < perms.length; i++) {
                    String perm = perms[i];
                    if (res[i] == PackageManager.PERMISSION_DENIED) {
                        showRationale = ActivityCompat
                                .shouldShowRequestPermissionRationale(this, perm);
                        if (showRationale) {
                            showPermissionRationale();
                        } else {
                            setBooleanPref(AdminRegisterActivity.this, "ALLOWED", true);
                        }
                    }
                }
        }
    }

    /**
     * On a device without a camera, the tap does nothing. Without the permission, a stored
     * "ALLOWED" flag routes to the settings dialog; otherwise the rationale is shown or the
     * permission is requested directly with code 100. With the permission granted, the camera
     * starts.
     */
    private View.OnClickListener cameraClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            PackageManager pm = getApplicationContext().getPackageManager();
            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

                int permissionCheck = ContextCompat.checkSelfPermission(AdminRegisterActivity.this, Manifest.permission.CAMERA);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                    if (getBooleanPref(AdminRegisterActivity.this, "ALLOWED")) {
                        showSettingsDialog();
                    } else if (ContextCompat.checkSelfPermission(AdminRegisterActivity.this,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                        if (ActivityCompat.shouldShowRequestPermissionRationale(AdminRegisterActivity.this, Manifest.permission.CAMERA)) {
                            showPermissionRationale();
                        } else {
                            ActivityCompat.requestPermissions(AdminRegisterActivity.this,
                                    new String[]{android.Manifest.permission.CAMERA},
                                    100);
                        }
                    }
                } else {
                    dispatchTakePictureIntent();
                }
            }
        }
    };

    /**
     * Downloads one image URL on a background thread and shows the result in the given view on the
     * UI thread.
     */
    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        ImageView imageView;

        public ImageLoadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        protected Bitmap decodeBitmap(String... strings) {
            String url = strings[0];
            Bitmap bitmap = null;

            // try-with-resources closes the stream. Any failure leaves the bitmap null, which then
            // clears the view's image while still making the view visible.
            try (InputStream inputStream = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void showBitmap(Bitmap bitmap) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            return decodeBitmap(strings);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }
    }

    /**
     * Each tap starts a new UploadTask, which sends whatever file photoPath names at that moment.
     */
    private View.OnClickListener uploadClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            new AdminRegisterActivity.UploadTask().execute();
        }
    };

    /**
     * Uploads the captured photo together with the phone number. onPreExecute shows the task's own
     * progress dialog and the upload runs in the background. onPostExecute then receives null on
     * success or the caught exception's message.
     */
    private class UploadTask extends AsyncTask<String, String, String> {

        /**
         * Separate from the activity's progressDialog field, so Volley listeners cannot dismiss
         * it.
         */
        ProgressDialog progressDialog;

        private String errorMessage;

        /**
         * Builds a MultipartUploader for uploadPictureUrl with UTF-8 and the session token, adds
         * the phone field and the photo at photoPath as "imageFile", then calls readResponse.
         * errorMessage stays null unless an exception is caught.
         */
        protected String uploadFile(String... strings) {
            publishProgress("Sleeping...");
            try {
                sessionManager = new UserSession(getApplicationContext());
                SessionData sessionData = sessionManager.getSessionData();
                MultipartUploader multipart = new MultipartUploader(uploadPictureUrl, "UTF-8", sessionData.getToken());
                multipart.addFormField("phone", phone);
                multipart.addFilePart("imageFile", new File(photoPath));
                multipart.readResponse();
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            }
            return errorMessage;
        }

        protected void onUploadDone(String errorMessage) {
            // Both picture controls are hidden once the picture is uploaded; after a failure they
            // stay for another try and the error is shown.
            if (errorMessage == null) {
                takePictureText.setVisibility(View.INVISIBLE);
                uploadPictureText.setVisibility(View.INVISIBLE);
            } else {
                android.widget.Toast.makeText(getApplicationContext(), errorMessage, android.widget.Toast.LENGTH_SHORT).show();
            }
            // Dismissed on both paths, closing the dialog that onPreExecute opened.
            progressDialog.dismiss();
        }

        protected void updateProgress(String... strings) {
        }

        @Override
        protected String doInBackground(String... strings) {
            return uploadFile(strings);
        }

        @Override
        protected void onPostExecute(String string) {
            onUploadDone(string);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(AdminRegisterActivity.this, "ProgressDialog", "Uploading files to server");
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            updateProgress(strings);
        }
    }
}
