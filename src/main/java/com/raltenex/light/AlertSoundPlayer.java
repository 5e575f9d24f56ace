/*
 * Speaks a four-digit string aloud by chaining four MediaPlayer clips, one per digit position,
 * where each clip's completion callback starts the next. The single shared instance is created
 * lazily by getInstance. Its constructor preloads four banks of ten digit clips, so a digit
 * repeated in several positions is played by separate players. Static flags mark which position is
 * sounding, and playNumber ignores any call made while one of them is set.
 */
package com.raltenex.light;

import android.content.Context;
import android.media.MediaPlayer;

import com.raltenex.R;

public class AlertSoundPlayer
{
    private static AlertSoundPlayer instance;
    /**
     * Set from the context passed on the first getInstance call; contexts passed on later calls
     * are never used.
     */
    private static Context appContext;
    MediaPlayer firstPlayer;
    MediaPlayer secondPlayer;
    MediaPlayer thirdPlayer;
    MediaPlayer fourthPlayer;
    /**
     * Index n in each bank holds the clip for digit n, and there is one bank per position in the
     * number.
     */
    MediaPlayer firstSounds[] = new MediaPlayer[10];
    MediaPlayer secondSounds[] = new MediaPlayer[10];
    MediaPlayer thirdSounds[] = new MediaPlayer[10];
    MediaPlayer fourthSounds[] = new MediaPlayer[10];
    /**
     * These flags are static, so they are shared across the class. Each is set when its position
     * starts and cleared in that position's completion callback.
     */
    private static boolean playingFirst = false;
    private static boolean playingSecond = false;
    private static boolean playingThird = false;
    private static boolean playingFourth = false;
    int digit1, digit2, digit3, digit4;
    private  AlertSoundPlayer(Context appContext)
    {
        this.appContext = appContext;
        // The ids are listed in digit order, so the array index equals the digit it speaks.
        int soundIds[] = { R.raw.zero, R.raw.one, R.raw.two, R.raw.three, R.raw.four, R.raw.five, R.raw.six, R.raw.seven, R.raw.eight, R.raw.nine};
        for (int n = 0; n < 10; n++)
        {
            firstSounds[n] = MediaPlayer.create(this.appContext, soundIds[n]);
            secondSounds[n] = MediaPlayer.create(this.appContext, soundIds[n]);
            thirdSounds[n] = MediaPlayer.create(this.appContext, soundIds[n]);
            fourthSounds[n] = MediaPlayer.create(this.appContext, soundIds[n]);
        }
    }
    /**
     * Being synchronized means concurrent first calls still build only one instance.
     */
    public static synchronized AlertSoundPlayer getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new AlertSoundPlayer(context);
        }
        return instance;
    }

    public void playNumber(String spokenNumber)
    {

        // While any position is still sounding the call does nothing, so a new number never cuts
        // into one already playing.
        if(!playingFirst && !playingSecond && !playingThird && !playingFourth)
        {
            // The lookahead splits between every character, so "4071" gives ["4","0","7","1"].
            // Fewer than four characters throws ArrayIndexOutOfBoundsException, a non-digit throws
            // NumberFormatException, and characters after the fourth are ignored.
            String[] digits = spokenNumber.split("(?!^)");
            digit1 = Integer.parseInt(digits[0]);
            digit2 = Integer.parseInt(digits[1]);
            digit3 = Integer.parseInt(digits[2]);
            digit4 = Integer.parseInt(digits[3]);
            // Each digit selects its clip from its own position's bank.
            firstPlayer = firstSounds[digit1];
            secondPlayer = secondSounds[digit2];
            thirdPlayer = thirdSounds[digit3];
            fourthPlayer = fourthSounds[digit4];
            // The listeners are set again on every call because the four chosen players change
            // with the digits.
            firstPlayer.setOnCompletionListener
                    (new MediaPlayer.OnCompletionListener()
                     {
                         @Override
                         public void onCompletion(MediaPlayer mp)
                         {
                             // Position one clears its flag and starts position two, so at least
                             // one flag stays set until the chain ends.
                             playingFirst = false;
                             secondPlayer.start();
                             playingSecond = true;
                         }
                     }
                    );
            secondPlayer.setOnCompletionListener
                    (new MediaPlayer.OnCompletionListener()
                     {
                         @Override
                         public void onCompletion(MediaPlayer mp)
                         {
                             playingSecond = false;
                             thirdPlayer.start();
                             playingThird = true;
                         }
                     }
                    );
            thirdPlayer.setOnCompletionListener
                    (new MediaPlayer.OnCompletionListener() {
                         @Override
                         public void onCompletion(MediaPlayer mp) {
                             playingThird = false;
                             fourthPlayer.start();
                             playingFourth = true;
                         }
                     }
                    );
            fourthPlayer.setOnCompletionListener
                    (new MediaPlayer.OnCompletionListener() {
                         @Override
                         public void onCompletion(MediaPlayer mp) {
                             // Last link: once this runs, no flag is set, so the next playNumber
                             // call is accepted.
                             playingFourth = false;
                             return;
                         }
                     }
                    );
            // Only the first clip is started here; the other three start from the completion
            // callbacks above.
            firstPlayer.start();
            playingFirst = true;
        }
        else
            return;
    }
}
