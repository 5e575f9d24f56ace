/*
 * Tests the profession picker reached from the dashboard: the grid marks the user's saved
 * profession, a tap may open a details dialog, and saving posts the choice to the server and moves
 * on to ProfileFragment. The grid exists only once the needed permissions are granted, so most
 * tests call grantAll before signing in. A saved record is checked through awaitOutput, which
 * returns a printed "STORED profession" line containing the given strings. The position in the
 * grid and the expected phone tie each test to one user's stored data.
 */
package com.raltenex.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.raltenex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ProfessionFragmentTest extends AppTest {

    /**
     * Opens the picker from the dashboard button and returns whatever fragment is now showing,
     * cast to ProfessionFragment.
     */
    private static ProfessionFragment openMyProfession(DashboardActivity dashboard) {
        dashboard.findViewById(R.id.btnProfession).performClick();
        return (ProfessionFragment) current(dashboard);
    }

    @Test
    public void marksTheSavedProfessionAndSavesANewOneWithDetails() {
        grantAll();
        giveLocation(12.97, 77.59);
        DashboardActivity dashboard = signIn("9000000007", "secret7");
        ProfessionFragment profession = openMyProfession(dashboard);
        GridAdapter adapter = (GridAdapter) profession.gridView.getAdapter();
        // The grid's selection comes from the user's stored profession once the server replies;
        // for this user it is position 10.
        waitFor(() -> adapter.selectedPosition == 10);

        // Position 12 opens a details dialog titled "Electrician" before anything is saved.
        tap(profession.gridView, 12);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Electrician", ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
        ((EditText) dialog.findViewById(R.id.userInputDialog)).setText("Wiring and fans");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A successful save replaces the picker with ProfileFragment, so waiting for that also
        // waits for the request.
        waitFor(() -> current(dashboard) instanceof ProfileFragment);
        String saved = awaitOutput("STORED profession", "\"phone\":\"9000000007\"", "ELECTRICIAN");
        assertTrue(saved.contains("\"profession_details\":\"Wiring and fans\""));
        // The location given at the start is sent with the profession.
        assertTrue(saved.contains("\"latitude\":12.97"));
    }

    @Test
    public void theGridIsBuiltOnceThePermissionsAreGranted() {
        DashboardActivity dashboard = signIn("9000000004", "secret4");
        // Without the permissions the fragment never builds its grid, so gridView is still null.
        assertNull(openMyProfession(dashboard).gridView);
        ShadowActivity.PermissionsRequest request = shadowOf(dashboard).getLastRequestedPermission();
        grantAll();
        // new int[3] is three zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission reads as granted.
        dashboard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        GridAdapter adapter = (GridAdapter) ((ProfessionFragment) current(dashboard)).gridView.getAdapter();
        // After the grant the grid is built and then marks this user's profession, at position 8.
        waitFor(() -> adapter.selectedPosition == 8);
    }

    @Test
    public void customerIsSavedAtOnceAndNoLocationOffersTheSettings() {
        grantAll();
        DashboardActivity dashboard = signIn("9000000001", "secret1");
        // Position 0 saves at once with no details dialog, while the missing location raises a
        // "Location" alert offering the settings.
        tap(openMyProfession(dashboard).gridView, 0);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown instanceof AlertDialog
                && "Location".equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))));
        waitFor(() -> current(dashboard) instanceof ProfileFragment);
        String saved = awaitOutput("STORED profession", "\"phone\":\"9000000001\"", "CUSTOMER");
        // With no details and no location, the saved record holds an empty details string and zero
        // for both coordinates.
        assertTrue(saved.contains("\"profession_details\":\"\",\"latitude\":0,\"longitude\":0"));
    }

    @Test
    public void theDialogTitlesFollowTheirRules() {
        grantAll();
        ProfessionFragment profession = openMyProfession(signIn("9000000001", "secret1"));
        // Each position is paired by index with the title its dialog must show.
        int[] positions = {17, 36, 13, 4};
        String[] titles = {"TV Repair", "CA", "Ac Repair", "Tutor I To V"};
        for (int i = 0; i < positions.length; i++) {
            tap(profession.gridView, positions[i]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(titles[i], ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
            // Dismissing keeps getLatestAlertDialog pointing at the dialog opened by the next tap.
            dialog.dismiss();
        }
    }
}
