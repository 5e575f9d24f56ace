/*
 * Drives the visitor entry screen, AdminRegisterActivity, against the API server that AppTest
 * starts. The tests cover looking up a phone, registering an unknown visitor, checking each field
 * and the OTP, the camera permission, and taking, scaling and uploading a picture. Each screen
 * comes from openEntry, which signs in as the gate guard and passes company_id ACME. Results are
 * read from the views, dialogs and toasts that Robolectric records and from the STORED lines the
 * server prints. Two tests call code directly: the uploader against a closed port and the bitmap
 * sampler.
 */
package com.raltenex.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raltenex.R;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class AdminRegisterActivityTest extends AppTest {

    /** The visitor entry screen of a gate guard, as the entry log list and the scan open it. */
    private static AdminRegisterActivity openEntry() {
        // Permissions are granted and the guard signed in before the activity is built, so its
        // setup finds both in place.
        grantAll();
        signIn("9000000003", "secret3");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdminRegisterActivity.class).putExtra("company_id", "ACME");
        return Robolectric.buildActivity(AdminRegisterActivity.class, intent).setup().get();
    }

    /**
     * The OTP is read from the server's output for that phone, so the phone must already have been
     * submitted; the wait ends only on the success dialog's exact message.
     */
    private static void submitWith(AdminRegisterActivity entry, String phone) {
        type(entry, R.id.etOTP, otpFor(phone));
        type(entry, R.id.etNotes, "B-12");
        entry.findViewById(R.id.btnEntry).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Log has been entered succesfully".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void aKnownVisitorIsLoggedWithTheFlatNumber() {
        AdminRegisterActivity entry = openEntry();
        type(entry, R.id.etMobileNumber, "9000000006");
        entry.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> "Meera Shah".equals(((TextView) entry.findViewById(R.id.tvName)).getText().toString()));
        assertEquals(View.INVISIBLE, entry.findViewById(R.id.tvTakePicture).getVisibility());
        submitWith(entry, "9000000006");
        // The newest stored entry log for this phone must carry the company from the intent, the
        // name from the lookup and the notes typed in submitWith.
        String log = awaitOutput("STORED entrylog", "\"phone\":\"9000000006\"");
        assertTrue(log.contains("\"company_id\":\"ACME\"") && log.contains("\"name\":\"Meera Shah\"") && log.contains("\"notes\":\"B-12\""));

        // Confirming the success dialog finishes the screen and starts a blank one for the same
        // company, ready for the next visitor.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(entry::isFinishing);
        Intent blank = shadowOf(entry).getNextStartedActivity();
        assertEquals(AdminRegisterActivity.class.getName(), blank.getComponent().getClassName());
        assertEquals("ACME", blank.getStringExtra("company_id"));
    }

    @Test
    public void anUnknownVisitorIsRegisteredAndNamed() throws Exception {
        AdminRegisterActivity entry = openEntry();
        type(entry, R.id.etMobileNumber, "9200000001");
        entry.findViewById(R.id.btnSubmit).performClick();
        // An unknown phone shows the name "no_name" and makes the full-name field visible; what is
        // typed there becomes the visitor's name.
        waitFor(() -> "no_name".equals(((TextView) entry.findViewById(R.id.tvName)).getText().toString()));
        assertEquals(View.VISIBLE, entry.findViewById(R.id.etFullName).getVisibility());
        type(entry, R.id.etFullName, "Kiran Bedi");
        submitWith(entry, "9200000001");
        assertTrue(awaitOutput("STORED entrylog", "\"phone\":\"9200000001\"").contains("\"name\":\"Kiran Bedi\""));
        String user = awaitOutput("STORED user", "\"phone\":\"9200000001\"");
        // The stored user line is "STORED user " followed by JSON; the password the screen made up
        // for the new visitor is at least 20 characters long.
        assertTrue(new JSONObject(user.substring("STORED user ".length())).getString("password").length() >= 20);
    }

    @Test
    public void takesScalesAndUploadsAPicture() throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A camera feature plus an activity answering ACTION_IMAGE_CAPTURE in the default category
        // make the capture intent resolvable, so the screen can start it.
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        packages.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, filter);
        AdminRegisterActivity entry = openEntry();
        type(entry, R.id.etMobileNumber, "9000000001");
        entry.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> "Asha Rao".equals(((TextView) entry.findViewById(R.id.tvName)).getText().toString()));

        entry.findViewById(R.id.tvTakePicture).performClick();
        Intent capture;
        // Other activities may be started for a result first, so intents are taken until the
        // capture one turns up.
        do capture = shadowOf(entry).getNextStartedActivityForResult().intent;
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction()));
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test acts as the camera: the photo is written to the file in the external Pictures
        // directory named by the output URI's last segment.
        File photo = new File(entry.getExternalFilesDir("Pictures"), output.getLastPathSegment());
        Files.copy(new File("src/test/resources/photo.jpg").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try {
            shadowOf(entry).receiveResult(capture, Activity.RESULT_OK, null);
        } catch (NullPointerException hostLimit) {
            // Robolectric's ImageDecoder makes no decoder from a file, so the preview after the resize fails here.
        }
        // With inJustDecodeBounds set, only the size is read, showing the file on disk was
        // rewritten to 200 by 150.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), size);
        assertEquals(200, size.outWidth);
        assertEquals(150, size.outHeight);

        UserSession session = new UserSession(entry);
        // A token of "expired" makes the server refuse the upload with 401, shown as a toast, and
        // the take-picture control stays visible.
        session.saveSession("9000000003", "Gate Guard", "expired", "x");
        entry.findViewById(R.id.tvUploadPicture).performClick();
        waitFor(() -> "Server returned non-OK status: 401".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, entry.findViewById(R.id.tvTakePicture).getVisibility());
        // A real token from a fresh login lets the upload through, after which the take-picture
        // control is hidden.
        session.saveSession("9000000003", "Gate Guard", token("9000000003", "secret3"), "x");
        entry.findViewById(R.id.tvUploadPicture).performClick();
        waitFor(() -> entry.findViewById(R.id.tvTakePicture).getVisibility() == View.INVISIBLE);
        // "STORED picture " is 15 characters long, so substring(15) leaves the JSON whose _id
        // names the served image.
        String id = new JSONObject(awaitOutput("STORED picture", "\"phone\":\"9000000001\"").substring(15)).getString("_id");
        byte[] served = new URL(System.getProperty("light.api.url") + "/v1/profile_images/" + id + ".jpg").openStream().readAllBytes();
        // size still has inJustDecodeBounds set, so only the served image's dimensions are read,
        // and they must match the scaled file.
        BitmapFactory.decodeByteArray(served, 0, served.length, size);
        assertEquals(200, size.outWidth);
        assertEquals(150, size.outHeight);
    }

    @Test
    public void anUnreachableServerFailsTheUploadAtOnce() throws Exception {
        // Binding port 0 and closing the socket yields a port nothing listens on, so the
        // uploader's constructor already fails with an IOException.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertThrows(IOException.class, () -> new MultipartUploader("http://127.0.0.1:" + closed.getLocalPort() + "/v1/users/upload_pic", "UTF-8", "token"));
    }

    @Test
    public void picturesAreSampledDownToTheirTarget() throws Exception {
        // With the same arguments the sampler gives a width of 200 for the test photo and 60 for
        // the TAG1 tag image.
        Bitmap photo = AdminRegisterActivity.decodeSampledBitmap(RuntimeEnvironment.getApplication(),
                Uri.fromFile(new File("src/test/resources/photo.jpg")), 0, 0);
        assertEquals(200, photo.getWidth());
        Bitmap small = AdminRegisterActivity.decodeSampledBitmap(RuntimeEnvironment.getApplication(),
                Uri.fromFile(new File("stubs/tag_images/TAG1.jpg")), 0, 0);
        assertEquals(60, small.getWidth());
    }

    @Test
    public void checksEachFieldAndRefusesAWrongOtp() {
        AdminRegisterActivity entry = openEntry();
        EditText phone = entry.findViewById(R.id.etMobileNumber);
        entry.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Mobile Number cannot be empty", phone.getError().toString());
        phone.setText("12345");
        entry.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Not a valid mobile number", phone.getError().toString());

        int[] fields = {R.id.etFullName, R.id.etOTP, R.id.etNotes};
        String[] errors = {"Full Name cannot be empty", "OTP cannot be empty", "Flat Number cannot be empty"};
        // Each tap of Entry flags only the first empty field among full name, OTP and flat number;
        // filling it with "X-1" moves the error to the next one.
        for (int i = 0; i < fields.length; i++) {
            entry.findViewById(R.id.btnEntry).performClick();
            assertEquals(errors[i], ((EditText) entry.findViewById(fields[i])).getError().toString());
            type(entry, fields[i], "X-1");
        }
        phone.setText("9000000001");
        // A well-formed but wrong OTP passes the local checks and is refused by the server, so its
        // error arrives later and is waited for.
        type(entry, R.id.etOTP, "0000");
        entry.findViewById(R.id.btnEntry).performClick();
        EditText otp = entry.findViewById(R.id.etOTP);
        waitFor(() -> "Invalid OTP!".equals(String.valueOf(otp.getError())));
    }

    @Test
    public void aRefusedCameraAsksAgainOrLeadsToTheSettings() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        AdminRegisterActivity entry = openEntry();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        entry.findViewById(R.id.tvTakePicture).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(entry).getLastRequestedPermission().requestedPermissions[0]);

        String[] camera = {Manifest.permission.CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // Request code 100 is passed by hand; while a rationale is due, the dialog's positive
        // button is ALLOW.
        shadowOf(entry.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        entry.onRequestPermissionsResult(100, camera, denied);
        assertEquals("ALLOW", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // Without a rationale the next tap shows a dialog whose positive button is SETTINGS
        // instead.
        shadowOf(entry.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        entry.onRequestPermissionsResult(100, camera, denied);
        entry.findViewById(R.id.tvTakePicture).performClick();
        assertEquals("SETTINGS", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
