/*
 * Checks the entry log list of a company. Logs posted straight to the API appear with masked
 * phones and local times, reload picks up new ones, the entry button opens the visitor entry
 * screen, and a tapped row lets its notes be edited and saved. The default time zone is set to UTC
 * around each test and restored afterwards. Also checked are a refused reply after the list is
 * replaced, and the padding and date helpers.
 */
package com.raltenex.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.raltenex.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class EntryLogListFragmentTest extends AppTest {

    private static void postEntry(String name, String phone, String notes) throws Exception {
        // Logs are posted under the gate guard's token for company ACME; notes are left out of the
        // JSON entirely when null.
        JSONObject log = new JSONObject().put("company_id", "ACME").put("user_id", "u-" + phone)
                .put("name", name).put("phone", phone).put("user_access", "0");
        if (notes != null) log.put("notes", notes);
        api("/v1/EntryLog/", token("9000000003", "secret3"), log);
    }

    /** The row of the list whose text holds the given words, bound as the list binds it. */
    private static EntryLogAdapter.EntryViewHolder row(RecyclerView list, String content) {
        // The list fills asynchronously, so the wait covers both the adapter being set and the row
        // being bound.
        waitFor(() -> list.getAdapter() != null && find(list, content) != null);
        return find(list, content);
    }

    private static EntryLogAdapter.EntryViewHolder find(RecyclerView list, String content) {
        EntryLogAdapter adapter = (EntryLogAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is bound for each position, as the RecyclerView would bind it, and
            // the row's content text must match exactly.
            EntryLogAdapter.EntryViewHolder holder = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(holder, i);
            if (holder.contentText.getText().toString().equals(content)) return holder;
        }
        return null;
    }

    private final TimeZone before = TimeZone.getDefault();

    /** The phone is set to UTC, a zone other than India's, as the stand-in server is. */
    @Before
    public void setPhoneZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(before);
    }

    @Test
    public void listsTodaysLogsReloadsAndSavesNotes() throws Exception {
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm");
        // The time is read in HH:mm before and after posting, so a minute that turns over in
        // between still matches the shown time.
        String postedFrom = clock.format(new Date());
        postEntry("Tara Nair", "9876543210", "Flat 4");
        String postedUntil = clock.format(new Date());
        grantAll();
        // A location and a scan of "ACME" open the list the way a user scanning the company's code
        // would; the scan first waits for accessList to load.
        giveLocation(12.97, 77.59);
        DashboardActivity dashboard = signIn("9000000002", "secret2");
        ((BottomNavigationView) dashboard.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_item2);
        ScanFragment scan = (ScanFragment) current(dashboard);
        waitFor(() -> scan.accessList != null);
        scan.handleResult(new Result("ACME", null, null, BarcodeFormat.QR_CODE));
        assertTrue(current(dashboard) instanceof EntryLogListFragment);
        RecyclerView list = dashboard.findViewById(R.id.list);

        // The phone shows with its last two digits masked, and the notes follow after " : ".
        EntryLogAdapter.EntryViewHolder tara = row(list, "Tara Nair (98765432**) : Flat 4");
        String shown = tara.idText.getText().toString();
        assertTrue(shown, shown.equals(postedFrom) || shown.equals(postedUntil));

        postEntry("Uma Pillai", "9123456789", null);
        dashboard.findViewById(R.id.btnReload).performClick();
        // Without notes the text ends after the masked phone with a single space.
        row(list, "Uma Pillai (91234567**) ");

        dashboard.findViewById(R.id.btnEntry).performClick();
        Intent entry = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(AdminRegisterActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals("ACME", entry.getStringExtra("company_id"));

        // Tapping the row opens a dialog prefilled with the log's notes; saving sends them to the
        // server, which stores them with the log's name.
        tara.rootView.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText notes = dialog.findViewById(R.id.etNotes);
        assertEquals("Flat 4", notes.getText().toString());
        notes.setText("Flat 4, parcel left");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(awaitOutput("STORED notes", "\"notes\":\"Flat 4, parcel left\"").contains("\"name\":\"Tara Nair\""));
    }

    /** Opens the entry log list of ACME as the scan of a gate admin does. */
    private static void openList(DashboardActivity dashboard) {
        Bundle args = new Bundle();
        args.putString("company_id", "ACME");
        EntryLogListFragment list = new EntryLogListFragment();
        list.setArguments(args);
        dashboard.getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, list).commitNow();
    }

    @Test
    public void aReplyToAListThatWasLeftIsDropped() {
        DashboardActivity dashboard = signIn("9000000002", "secret2");
        // The "expired" token makes the server refuse the list's load.
        new UserSession(dashboard).saveSession("9000000002", "Gate Admin", "expired", "x");
        openList(dashboard);
        // The list is opened again before the refused reply to the first one comes.
        openList(dashboard);
        waitFor(() -> "Error on Call".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void padsNumbersAndFormatsTimes() {
        // padLeft adds zeros up to the width and leaves longer text alone: "7" becomes "07", and
        // "12" stays "12".
        assertEquals("07", EntryLogListFragment.padLeft("7", 2));
        assertEquals("12", EntryLogListFragment.padLeft("12", 2));
        // With the UTC default, 20:05 at +05:30 becomes 14:35; text that does not parse comes back
        // unchanged.
        assertEquals("2026-12-16 14:35:00", new EntryLogListFragment().formatDate("2026-12-16T20:05:00.000+05:30"));
        assertEquals("not a date", new EntryLogListFragment().formatDate("not a date"));
    }
}
