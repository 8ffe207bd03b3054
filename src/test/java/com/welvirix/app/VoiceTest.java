/*
 * Opens the voice screen and speaks a phrase by storing it in the asr.heard system property, then
 * pressing and releasing the talk button. It checks the frame bytes, the button states and the
 * gear images. As the tests show, the phrases drive, steer, swing, change gear and brake, while
 * the stop button toggles the brake.
 */
package com.welvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The voice screen, opened from the drive screen; the speech stand-in hears asr.heard. */
public class VoiceTest extends AppTestBase {

    private void say(String words) {
        System.setProperty("asr.heard", words);
        View talk = view(1, R.id.ib_open_voice);
        touch(talk, MotionEvent.ACTION_DOWN, 0);
        touch(talk, MotionEvent.ACTION_UP, 0);
    }

    private void openVoiceScreen() {
        start();
        tap(view(0, R.id.ib_to_voice));
    }

    /**
     * Cleared after each test so that one test's phrase is not heard in the next.
     */
    @After
    public void forget() {
        System.clearProperty("asr.heard");
    }

    @Test
    public void spokenCommandsDriveTheCar() {
        openVoiceScreen();
        say("前进");
        // Forward at the starting gear two is 0x3F, and the gear phrase then moves it to 0x0F.
        assertEquals(0x3F, frame(2));
        assertTrue(view(1, R.id.ib_voice_go).isActivated());
        say("三档");
        assertEquals(0x0F, frame(2));
        say("停止");
        assertEquals(0x00, frame(3));
        assertFalse(view(1, R.id.ib_voice_go).isActivated());
        // Stopped, the talk button is ignored until the stop button is tapped.
        say("后退");
        assertEquals(0x80, frame(2));
        tap(view(1, R.id.ib_voice_stop));
        assertEquals(0x80, frame(3));
        say("后退");
        // Gear three is still set, so going back gives 0xF1.
        assertEquals(0xF1, frame(2));
    }

    @Test
    public void eachCommandHasItsEffect() {
        openVoiceScreen();
        say("左转");
        assertEquals(0x40, frame(1));
        assertTrue(view(1, R.id.ib_voice_left).isActivated());
        // A spoken turn lasts until the main looper has run 500 ms, after which steering centres
        // and the button clears.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(0x80, frame(1));
        assertFalse(view(1, R.id.ib_voice_left).isActivated());
        say("右转");
        assertEquals(0xA0, frame(1));
        say("后退");
        assertEquals(0xC1, frame(2));
        say("摇摆");
        // Swing ends going back: byte 2 returns to 0x80 and the back button clears.
        assertEquals(0xE3, frame(4));
        assertEquals(0x80, frame(2));
        assertTrue(view(1, R.id.ib_voice_swing).isActivated());
        assertFalse(view(1, R.id.ib_voice_back).isActivated());
        say("一档");
        assertEquals(0xD3, frame(4));
        assertDrawn(R.mipmap.icon_one_press, view(1, R.id.ib_gear_one));
        say("二档");
        assertEquals(0xE3, frame(4));
        // Nothing heard changes nothing.
        say("");
        assertEquals(0xE3, frame(4));
        // Tapping stop here, while not braked, applies the brake and clears the swing.
        tap(view(1, R.id.ib_voice_stop));
        assertEquals(0x00, frame(3));
        assertEquals(0x00, frame(4));
    }
}
