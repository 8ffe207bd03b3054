/*
 * Calls BluetoothData and SoundPoolUtil directly, without an activity, to pin down the rules the
 * screen tests rely on: the frame encodings, the serial file and how looping sounds are started.
 */
package com.welvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;

import com.welvirix.app.utils.BluetoothData;
import com.welvirix.app.utils.SoundPoolUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/** The rules that the jobs rest on: the frame's levels and bits, the serial, the sounds. */
public class RulesTest extends AppTestBase {

    @Test
    public void levelsAndKeyBits() {
        // Starting values: 0x80 for forward and back, and 0 for swing.
        int lastUp = 0x80;
        int lastDown = 0x80;
        int lastSwing = 0;
        // Forward levels fall further below 0x80 as the gear rises, back levels rise above it, and
        // swing rises from 0, so each check compares against the previous gear.
        for (int level = 1; level <= 3; level++) {
            // Each gear lies further from the centre on its own side.
            BluetoothData.setUpSpeedLevel(level);
            assertTrue(frame(2) < lastUp);
            lastUp = frame(2);
            BluetoothData.setDownSpeedLevel(level);
            assertTrue(frame(2) > lastDown);
            lastDown = frame(2);
            BluetoothData.setSwingLevel(level);
            assertTrue(frame(4) > lastSwing);
            lastSwing = frame(4);
        }
        // Level 0 puts byte 2 back at 0x80 and byte 4 back at 0.
        BluetoothData.setUpSpeedLevel(0);
        assertEquals(0x80, frame(2));
        BluetoothData.setSwingLevel(0);
        assertEquals(0, frame(4));

        BluetoothData.setSpeaker(true);
        BluetoothData.setNext(true);
        BluetoothData.setLight(false);
        // Speaker is bit 0, next is bit 2 and light is bit 1: 0x01 + 0x04 gives 0x05, then 0x04
        // once the speaker is off.
        assertEquals(0x05, frame(5));
        BluetoothData.setSpeaker(false);
        assertEquals(0x04, frame(5));
    }

    @Test
    public void theSerialIsKeptInItsFile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // After initializeStatus, the file holds two bytes that match bytes 6 and 7 of the frame.
        BluetoothData.initializeStatus(app);
        byte[] made = new byte[2];
        try (FileInputStream in = app.openFileInput("MobileSerail.dat")) {
            in.read(made);
        }
        assertEquals(made[0] & 0xFF, frame(6));
        assertEquals(made[1] & 0xFF, frame(7));

        try (FileOutputStream out = app.openFileOutput("MobileSerail.dat", Context.MODE_PRIVATE)) {
            out.write(new byte[]{0x34, (byte) 0x92});
        }
        // Set back to -1 so the next initializeStatus takes the serial again, this time from the
        // bytes just written.
        ReflectionHelpers.setStaticField(BluetoothData.class, "serial", -1);
        BluetoothData.initializeStatus(app);
        assertEquals(0x34, frame(6));
        assertEquals(0x92, frame(7));
        BluetoothData.stopAdvertise();
    }

    @Test
    public void aLoopingSoundStartsOnceUntilStopped() {
        SoundPoolUtil sounds = SoundPoolUtil.getInstance(RuntimeEnvironment.getApplication());
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(sounds, "mSoundPool"));
        // Playing a sound that is already looping adds no new playback.
        sounds.playSound(R.raw.forward, true);
        sounds.playSound(R.raw.forward, true);
        assertEquals(1, pool.getResourcePlaybacks(R.raw.forward).size());
        sounds.stopSound(R.raw.forward);
        // stopSound frees only that sound, and playing a different resource does not affect it.
        sounds.playSound(R.raw.forward, true);
        sounds.playSound(R.raw.back, true);
        assertEquals(2, pool.getResourcePlaybacks(R.raw.forward).size());
        // stopAllSound frees both sounds, so each plays once more, giving three and two playbacks.
        sounds.stopAllSound();
        sounds.playSound(R.raw.forward, true);
        sounds.playSound(R.raw.back, true);
        assertEquals(3, pool.getResourcePlaybacks(R.raw.forward).size());
        assertEquals(2, pool.getResourcePlaybacks(R.raw.back).size());
    }
}
