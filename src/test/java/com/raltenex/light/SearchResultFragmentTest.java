/*
 * Tests the search results list for one profession: profile rows, verification labels, pictures
 * loaded in the background, the picture dialog and the call button. searchPlumbers opens the
 * service grid and waits until the list has an adapter, and row() builds rows straight from that
 * adapter to find one by name. Pictures are fetched with AsyncTask, so one test takes over its
 * executor to choose the order in which downloads finish. Calling goes through a CALL_PHONE
 * permission request when that permission is denied.
 */
package com.raltenex.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltenex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class SearchResultFragmentTest extends AppTest {

    /** Opens Search Services and taps Plumber. */
    private static ListView searchPlumbers(DashboardActivity dashboard) {
        ((BottomNavigationView) dashboard.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_item6);
        // Position 7 of the service grid is Plumber, as the title check below confirms.
        tap(((ServiceGridFragment) current(dashboard)).serviceGrid, 7);
        assertTrue(current(dashboard) instanceof SearchResultFragment);
        assertEquals("Plumber", dashboard.getTitle().toString());
        ListView list = dashboard.findViewById(R.id.profile_list);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static void uploadRavisPicture() throws Exception {
        // Uploads a picture for 9000000004 as a multipart form with a phone field and the image
        // file, authorized with that user's token.
        MultipartUploader uploader = new MultipartUploader(System.getProperty("light.api.url") + "/v1/users/upload_pic",
                "UTF-8", token("9000000004", "secret4"));
        uploader.addFormField("phone", "9000000004");
        uploader.addFilePart("imageFile", new File("src/test/resources/photo.jpg"));
        // Reading the response waits until the upload is done, so the picture exists before the
        // list is loaded.
        uploader.readResponse();
    }

    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the reused view makes the adapter build a fresh row each time.
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.textView_name)).getText().toString())) return row;
        }
        // A missing name fails the test instead of returning null.
        throw new AssertionError(name + " is not listed");
    }

    private static String text(View row, int id) {
        // A hidden label reads as empty, so checking for text also checks that the label is
        // visible.
        return row.findViewById(id).getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(id)).getText().toString() : "";
    }

    @Test
    public void listsTheProfilesOfAProfessionAndCallsOne() throws Exception {
        uploadRavisPicture();

        grantAll();
        giveLocation(12.97, 77.59);
        DashboardActivity dashboard = signIn("9000000001", "secret1");
        ListView list = searchPlumbers(dashboard);
        View ravi = row(list, "Ravi Kumar");
        assertEquals("Pipes and taps", text(ravi, R.id.textView_profession_description));
        assertEquals("Aadhar Verified", text(ravi, R.id.textView_verification_positive));
        assertEquals("Aadhar Verification Pending", text(row(list, "Mohan Das"), R.id.textView_verification_negative));

        ImageView picture = ravi.findViewById(R.id.imageView_poster);
        // The picture loads asynchronously and first shows something else, so the wait also
        // requires a bitmap 400 pixels wide.
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 400);
        picture.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tapping the picture opens a dialog that shows the same bitmap.
        assertEquals(400, ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.profile_image)).getDrawable()).getBitmap().getWidth());

        ravi.findViewById(R.id.button1).performClick();
        Intent call = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes straight to the row's phone because CALL_PHONE was granted.
        assertEquals("tel:9000000004", call.getDataString());
    }

    @Test
    public void aReusedRowKeepsThePictureOfItsNewPerson() throws Exception {
        uploadRavisPicture();
        grantAll();
        DashboardActivity dashboard = signIn("9000000001", "secret1");
        ListView list = searchPlumbers(dashboard);
        List<Runnable> downloads = new ArrayList<>();
        // From here AsyncTask work is collected in the list instead of running, so the test
        // decides when each download finishes.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        View row = row(list, "Ravi Kumar");
        // Building Ravi's row queued his download last.
        Runnable ravisPicture = downloads.get(downloads.size() - 1);
        // Rebinds the same row view to each position in turn until it shows Mohan Das, as a list
        // does when it recycles a scrolled-off row.
        for (int i = 0; !"Mohan Das".equals(((TextView) row.findViewById(R.id.textView_name)).getText().toString()); i++) {
            list.getAdapter().getView(i, row, list);
        }
        // Mohan's download (he has no picture) ends before Ravi's earlier one.
        downloads.get(downloads.size() - 1).run();
        // Ravi's download finishes after Mohan's, so a row that still accepts it would show Ravi's
        // picture.
        ravisPicture.run();
        // Delivers the finished downloads' results on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // The row now belongs to Mohan, who has no picture, so its bitmap must be null and not
        // Ravi's.
        assertNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageView_poster)).getDrawable()).getBitmap());
    }

    @Test
    public void theCallAsksForThePermissionFirstAndFollowsTheGrant() {
        grantAll();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        DashboardActivity dashboard = signIn("9000000001", "secret1");
        ListView list = searchPlumbers(dashboard);
        row(list, "Mohan Das").findViewById(R.id.button1).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(dashboard).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // With the permission denied, the button asks for it and the next started intent is not a
        // call.
        assertNotEquals(Intent.ACTION_CALL, shadowOf(dashboard).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Reporting the grant makes the dashboard carry out the pending call to the row that
        // asked.
        dashboard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9000000005", call.getDataString());
    }

    @Test
    public void theTitlesFollowTheirRules() {
        DashboardActivity dashboard = signIn("9000000001", "secret1");
        String[] professions = {"AC_REPAIR", "CCTV_SERVICE", "CA", "PEST_CONTROL"};
        String[] titles = {"AC repair", "CCTV service", "CA", "Pest control"};
        for (int i = 0; i < professions.length; i++) {
            dashboard.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_layout, SearchResultFragment.newInstance(professions[i], null)).commit();
            // Called for its effect before the title is read; its result is unused.
            current(dashboard);
            assertEquals(titles[i], dashboard.getTitle().toString());
        }

        // Pairs each name with the text the grid shows for it, which differs from the search title
        // for the same name, as AC_REPAIR shows.
        String[] names = {"AC_REPAIR", "TV_REPAIR", "CCTV_SERVICE", "CA", "FORIEGN_LANGUAGE"};
        // The two zero-filled arrays only satisfy the constructor; just the cell text is checked.
        GridAdapter grid = new GridAdapter(dashboard, names, new int[5], new int[5]);
        String[] gridTitles = {"AC Repair", "TV Repair", "CCTV Service", "CA", "Foriegn Language"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(gridTitles[i], ((TextView) grid.getView(i, null, null).findViewById(R.id.android_gridview_text)).getText().toString());
        }
    }
}
