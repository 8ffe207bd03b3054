/*
 * Launches MainActivity and checks that the drive fragment fills fl_content with all its buttons
 * shown, and that it stays a single view after a recreate. It then follows what
 * BleAdvertiseService advertises: five address bytes followed by the eight frame bytes, renewed
 * with each change and stopped once the service is unbound.
 */
package com.welvirix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.bluetooth.le.AdvertiseData;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.welvirix.app.fragment.MainFragment;
import com.welvirix.app.utils.BluetoothData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensTheDriveScreen() {
        start();
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.fl_content);
        assertTrue(shown instanceof MainFragment);
        assertFalse(shown.isHidden());
        for (int id : new int[]{R.id.ib_gear_one, R.id.ib_gear_two, R.id.ib_gear_three, R.id.ib_go,
                R.id.ib_back, R.id.iv_direction, R.id.ib_stop, R.id.ib_go_long, R.id.ib_voice,
                R.id.ib_lamp, R.id.ib_music, R.id.ib_blu, R.id.ib_to_voice, R.id.ib_to_sensor,
                R.id.ib_return}) {
            assertTrue(shown.getView().findViewById(id).isShown());
        }
        // Recreated, as after a rotation, it shows the one drive screen that it builds itself.
        controller.recreate();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.fl_content)).getChildCount());
    }

    private byte[] advertised() throws InterruptedException {
        // Waits 250 ms of real time before reading the advertiser, then takes the manufacturer
        // data under the id the service uses.
        Thread.sleep(250);
        AdvertiseData data = advertiser().getLastAdvertisingData();
        assertNotNull(data);
        return data.getManufacturerSpecificData().get(0xFFFF);
    }

    /**
     * Matches the layout that BleAdvertiseBinder.advertise builds: the address at 0 to 4 and the
     * frame at 5 to 12.
     */
    private static byte[] addressAndFrame() {
        byte[] expected = new byte[13];
        System.arraycopy(BluetoothData.address, 0, expected, 0, 5);
        System.arraycopy(BluetoothData.commandDatas, 0, expected, 5, 8);
        return expected;
    }

    @Test
    public void theFrameIsAdvertisedWhileResumed() throws Exception {
        start();
        assertArrayEquals(addressAndFrame(), advertised());
        // Each frame replaces the last advertisement.
        assertEquals(1, advertiser().getAdvertisementRequestCount());
        touch(view(0, R.id.ib_go), MotionEvent.ACTION_DOWN, 0);
        byte[] advertised = advertised();
        // Frame byte 2 sits at index 5 + 2 of the advertisement, and holding go makes it 0x3F.
        assertEquals(0x3F, advertised[5 + 2]);
        assertArrayEquals(addressAndFrame(), advertised);

        // Pausing unbinds the activity's single connection to the service.
        controller.pause();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        // With its last client gone, Android unbinds the service.
        service.onUnbind(null);
        // Unbinding stopped the advertisement, so none is running.
        assertEquals(0, advertiser().getAdvertisementRequestCount());
        AdvertiseData last = advertiser().getLastAdvertisingData();
        Thread.sleep(250);
        // After a further wait the last data is still the same object, so nothing was advertised
        // after the unbind.
        assertSame(last, advertiser().getLastAdvertisingData());
    }
}
