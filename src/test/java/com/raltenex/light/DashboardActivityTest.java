/*
 * Checks the dashboard after a real sign-in: which fragment each bottom navigation item puts in
 * frame_layout, the profile's fields and its profession button, the QR code's text, and logout.
 * current idles the main looper before each check so the item's fragment transaction has run.
 */
package com.raltenex.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.BottomNavigationView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.raltenex.R;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DashboardActivityTest extends AppTest {

    @Test
    public void opensOnTheProfileAndSwitchesTabs() {
        grantAll();
        DashboardActivity dashboard = signIn("9000000001", "secret1");
        BottomNavigationView navigation = dashboard.findViewById(R.id.navigation);
        assertTrue(current(dashboard) instanceof ProfileFragment);
        // action_item1 is the profile, action_item6 the service grid, action_item2 the scan and
        // action_item3 the QR code.
        navigation.setSelectedItemId(R.id.action_item6);
        assertTrue(current(dashboard) instanceof ServiceGridFragment);
        navigation.setSelectedItemId(R.id.action_item2);
        assertTrue(current(dashboard) instanceof ScanFragment);
        navigation.setSelectedItemId(R.id.action_item3);
        assertTrue(current(dashboard) instanceof QrCodeFragment);
        navigation.setSelectedItemId(R.id.action_item1);
        assertTrue(current(dashboard) instanceof ProfileFragment);

        // With the navigation view tagged "SAVE", choosing the scan item leaves the profile in
        // place and shows an alert asking for a saved selfie.
        navigation.setTag("SAVE");
        navigation.setSelectedItemId(R.id.action_item2);
        assertTrue(current(dashboard) instanceof ProfileFragment);
        assertEquals("Please take a selfie and SAVE it before scan.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theProfileShowsTheUserAndLeadsToMyProfession() {
        grantAll();
        DashboardActivity dashboard = signIn("9000000001", "secret1");
        // The name and phone come from the session that signIn created, the phone being the
        // username it logged in with.
        assertEquals("Asha Rao", ((TextView) dashboard.findViewById(R.id.tvName)).getText().toString());
        assertEquals("9000000001", ((TextView) dashboard.findViewById(R.id.tvPhone)).getText().toString());
        dashboard.findViewById(R.id.btnProfession).performClick();
        assertTrue(current(dashboard) instanceof ProfessionFragment);
    }

    @Test
    public void theQrCodeCarriesTheMeetCodeAndLogoutClearsTheSession() throws Exception {
        DashboardActivity dashboard = signIn("9000000001", "secret1");
        String userId = new UserSession(dashboard).getSessionData().getUserId();
        ((BottomNavigationView) dashboard.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_item3);
        current(dashboard);
        // The drawable's pixels are decoded with ZXing as a pure barcode, an image holding only
        // the code.
        Bitmap qr = ((BitmapDrawable) ((ImageView) dashboard.findViewById(R.id.qrCodeImageView)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        // The expected text joins "MEET", the session's user id, the phone and the date in
        // yyyy-MM-dd with colons.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        assertEquals("MEET:" + userId + ":9000000001:" + today, text);

        dashboard.findViewById(R.id.btnLogout).performClick();
        // After logout, UserSession reports no valid session.
        assertFalse(new UserSession(dashboard).isSessionValid());
    }
}
