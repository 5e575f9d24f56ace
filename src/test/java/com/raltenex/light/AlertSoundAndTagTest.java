/*
 * Checks that AlertSoundPlayer plays a four-digit number one digit sound after another and ignores
 * a new number meanwhile. Also checks that ImageTagDialog shows a tag image fetched from the
 * server.
 */
package com.raltenex.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.widget.ImageView;

import com.raltenex.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AlertSoundAndTagTest extends AppTest {

    @Test
    public void playsTheFourDigitsInOrderAndDropsACallWhilePlaying() {
        AlertSoundPlayer player = AlertSoundPlayer.getInstance(RuntimeEnvironment.getApplication());
        player.playNumber("4071");
        // Each digit picks the sound at its index in its position's array: "4071" gives
        // firstSounds[4], secondSounds[0], thirdSounds[7] and fourthSounds[1].
        MediaPlayer[] order = {player.firstSounds[4], player.secondSounds[0], player.thirdSounds[7], player.fourthSounds[1]};
        assertTrue(order[0].isPlaying());
        player.playNumber("9999");
        assertFalse(player.firstSounds[9].isPlaying());
        for (int i = 1; i < 4; i++) {
            assertFalse(order[i].isPlaying());
            // Only the previous sound's completion starts the next one, as a real player finishing
            // would.
            shadowOf(order[i - 1]).invokeCompletionListener();
            assertTrue(order[i].isPlaying());
        }
        shadowOf(order[3]).invokeCompletionListener();
        // Once the fourth sound completes, the player accepts a new number again.
        player.playNumber("9999");
        assertTrue(player.firstSounds[9].isPlaying());
    }

    @Test
    public void showsTheTagImageTheServerHolds() {
        String[] dismissed = new String[1];
        AlertDialog dialog = new ImageTagDialog(Robolectric.setupActivity(LoginActivity.class), data -> dismissed[0] = data)
                .loadTagImage("TAG1").show();
        ImageView tag = dialog.findViewById(R.id.ivTag);
        waitFor(() -> tag.getDrawable() != null);
        assertEquals(60, ((BitmapDrawable) tag.getDrawable()).getBitmap().getWidth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button hands an empty string to the callback.
        waitFor(() -> "".equals(dismissed[0]));
    }
}
