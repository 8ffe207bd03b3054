/*
 * Stores a language in the data_language preferences, opens each of the three screens in turn, and
 * checks the background resources of the buttons that depend on language, along with the voice
 * tips text. Language 0 picks the plain images and the voice_tips string. With nothing stored, the
 * _en images and a different text are shown.
 */
package com.welvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Each screen opens with its views drawn from the app's resources, in the stored language. */
public class LanguageTest extends AppTestBase {

    private void openEachScreen() {
        start();
        tap(view(0, R.id.ib_to_voice));
        tap(view(1, R.id.ib_return));
        tap(view(0, R.id.ib_to_sensor));
    }

    @Test
    public void languageZeroShowsTheChineseImages() {
        // Committed before start, so the screens read it when they build their views.
        RuntimeEnvironment.getApplication().getSharedPreferences("data_language", Context.MODE_PRIVATE)
                .edit().putInt("language", 0).commit();
        openEachScreen();
        assertDrawn(R.mipmap.icon_return, view(0, R.id.ib_return));
        assertDrawn(R.mipmap.icon_return, view(1, R.id.ib_return));
        assertDrawn(R.drawable.select_voice_btn_bg_go, view(1, R.id.ib_voice_go));
        assertDrawn(R.mipmap.start_sensor, view(2, R.id.ib_start));
        assertEquals(activity.getString(R.string.voice_tips),
                ((TextView) view(1, R.id.tv_tips)).getText().toString());

        int[] sensorIds = {R.id.ib_gear_one, R.id.ib_gear_two, R.id.ib_gear_three, R.id.ib_blu,
                R.id.ib_start, R.id.controller, R.id.iv_steer, R.id.sensorBackground};
        for (int id : sensorIds) {
            // A positive width shows that layout gave the view room, not just that it is visible.
            assertTrue(view(2, id).isShown() && view(2, id).getWidth() > 0);
        }
        // Goes back through the drive screen to the voice screen, since only the screen on show
        // has views that count as shown.
        tap(view(2, R.id.ib_return));
        tap(view(0, R.id.ib_to_voice));
        int[] voiceIds = {R.id.ib_open_voice, R.id.ib_voice_go, R.id.ib_voice_back, R.id.ib_voice_left,
                R.id.ib_voice_right, R.id.ib_voice_stop, R.id.ib_voice_swing, R.id.tv_tips};
        for (int id : voiceIds) {
            assertTrue(view(1, id).isShown() && view(1, id).getWidth() > 0);
        }
    }

    @Test
    public void otherwiseTheEnglishImages() {
        // No language is stored here, which is the English case.
        openEachScreen();
        assertDrawn(R.mipmap.icon_return_en, view(0, R.id.ib_return));
        assertDrawn(R.mipmap.icon_return_en, view(1, R.id.ib_return));
        assertDrawn(R.drawable.select_voice_btn_bg_swing_en, view(1, R.id.ib_voice_swing));
        assertDrawn(R.mipmap.start_sensor_en, view(2, R.id.ib_start));
        assertNotEquals(activity.getString(R.string.voice_tips),
                ((TextView) view(1, R.id.tv_tips)).getText().toString());
    }
}
