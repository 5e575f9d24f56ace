/*
 * Tests the QR scanner screen: a scanned text is routed by its form and by the user's role into a
 * meet log, an entry log or another screen. openScan grants permissions, signs in, switches to the
 * Scan tab and waits until the fragment has loaded accessList, which role-based routing depends
 * on. The dashboard field is shared with the tests that read started activities from it. Scans are
 * injected by calling handleResult directly, and camera restarts are detected by comparing the
 * preview view before and after.
 */
package com.raltenex.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.raltenex.R;

import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScanFragmentTest extends AppTest {

    /**
     * Set by openScan, or directly by a test that does not use it, and read afterwards for started
     * activities and the current fragment.
     */
    private DashboardActivity dashboard;

    /** Signs in, opens Scan and waits for the user's access list. */
    private ScanFragment openScan(String phone, String password) {
        grantAll();
        dashboard = signIn(phone, password);
        ((BottomNavigationView) dashboard.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_item2);
        ScanFragment scan = (ScanFragment) current(dashboard);
        waitFor(() -> scan.accessList != null);
        return scan;
    }

    /** What the scanner shows: a new camera preview each time the camera starts. */
    private static View camera(ScanFragment scan) {
        // The scanner's first child is replaced on every camera start, so comparing it before and
        // after a scan shows whether scanning resumed.
        return ((ViewGroup) scan.getView()).getChildAt(0);
    }

    private static void scanned(ScanFragment scan, String text) {
        scan.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
    }

    @Test
    public void aMeetCodeOfTodayPostsAMeetLog() {
        giveLocation(12.97, 77.59);
        ScanFragment scan = openScan("9000000001", "secret1");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // A meet code holds "MEET", an id, the other person's phone and a date, which must be
        // today in yyyy-MM-dd for the scan to be accepted.
        scanned(scan, "MEET:5f0c1d2e3a4b5c6d7e8f9a0b:9000000004:" + today);
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        // A meet scan returns to the dashboard with "-1" as its scan value instead of the code
        // itself.
        assertEquals("-1", next.getStringExtra("SCAN_VALUE"));
        String log = awaitOutput("STORED meetlog", "\"s_uid\":\"5f0c1d2e3a4b5c6d7e8f9a0b\"");
        // The log pairs the scanner's own phone as f_ph with the phone from the code as s_ph, and
        // stores the coordinates as strings.
        assertTrue(log.contains("\"f_ph\":\"9000000001\",\"s_ph\":\"9000000004\",\"latitude\":\"12.97\",\"longitude\":\"77.59\""));
    }

    @Test
    public void refusesWithoutALocationAndOtherDaysAndMalformedCodesAndScansOn() {
        ScanFragment scan = openScan("9000000001", "secret1");
        waitFor(() -> camera(scan) instanceof CameraPreview);
        View first = camera(scan);
        // No location has been given yet, so the location alert comes before any check of the old
        // date.
        scanned(scan, "MEET:abc:9000000004:2001-01-01");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enable location service.", shadowOf(alert).getMessage().toString());
        // Confirming the alert restarts the camera, which the new preview view shows.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> camera(scan) != first);

        giveLocation(12.97, 77.59);
        // Runs the queued main thread work so the new location has reached the fragment before the
        // next scans.
        shadowOf(Looper.getMainLooper()).idle();
        // An old date and a code with too few parts both show "Invalid QR Code" and restart
        // scanning.
        for (String code : new String[]{"MEET:abc:9000000004:2001-01-01", "MEET:abc"}) {
            View before = camera(scan);
            scanned(scan, code);
            assertEquals("Invalid QR Code", ShadowToast.getTextOfLatestToast());
            waitFor(() -> camera(scan) != before);
        }
        // None of the refused scans starts an activity.
        assertEquals(null, shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void theScannerIsBuiltOnceThePermissionsAreGranted() {
        dashboard = signIn("9000000001", "secret1");
        ((BottomNavigationView) dashboard.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_item2);
        // Before the permissions are granted the fragment shows something other than the scanner.
        assertFalse(current(dashboard).getView() instanceof ZXingScannerView);
        ShadowActivity.PermissionsRequest request = shadowOf(dashboard).getLastRequestedPermission();
        grantAll();
        // new int[3] is three zeros, which is PackageManager.PERMISSION_GRANTED for each
        // permission.
        dashboard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        ScanFragment scan = (ScanFragment) current(dashboard);
        assertTrue(scan.getView() instanceof ZXingScannerView);
        waitFor(() -> scan.accessList != null);
    }

    @Test
    public void aCompanyCodeIsLoggedForAPlainUser() {
        giveLocation(40.71, -74.01);
        // Any text that is not a meet code is taken as a company id.
        scanned(openScan("9000000001", "secret1"), "SHOP42");
        assertEquals("SHOP42", shadowOf(dashboard).getNextStartedActivity().getStringExtra("SCAN_VALUE"));
        String log = awaitOutput("STORED entrylog", "\"company_id\":\"SHOP42\"");
        // For a plain user the entry log carries the user's name and phone.
        assertTrue(log.contains("\"name\":\"Asha Rao\",\"phone\":\"9000000001\""));
        // Negative coordinates are kept with their sign in the string values.
        assertTrue(log.contains("\"latitude\":\"40.71\",\"longitude\":\"-74.01\""));
    }

    @Test
    public void aGateAdminGetsTheEntryLogList() {
        giveLocation(12.97, 77.59);
        scanned(openScan("9000000002", "secret2"), "ACME");
        // For this gate admin the same company scan opens EntryLogListFragment in place instead of
        // starting an activity.
        assertTrue(current(dashboard) instanceof EntryLogListFragment);
    }

    @Test
    public void aGateGuardGetsTheVisitorEntryScreen() {
        giveLocation(12.97, 77.59);
        scanned(openScan("9000000003", "secret3"), "ACME");
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        // A gate guard is sent on to AdminRegisterActivity with the scanned company id.
        assertEquals(AdminRegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ACME", next.getStringExtra("company_id"));
    }
}
