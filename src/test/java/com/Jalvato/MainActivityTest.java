/*
 * Tests the menu activity: stored settings, the error dialog when a sensor is missing, the
 * settings dialog and the two-finger spotlight. Its static helpers for preferences, sensors,
 * opening the menu and reading a view's text are also used by GameActivityTest. Sensors must be
 * registered on the shadow SensorManager before a menu is built, which openMenu does for both the
 * accelerometer and the magnetic field.
 */
package com.Jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static SharedPreferences preferences() {
        Context context = RuntimeEnvironment.getApplication();
        // The preferences file is named by the app_name string and opened in private mode.
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    static void addSensors(int... types) {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Added to Robolectric's shadow SensorManager, so that getDefaultSensor finds a sensor of
        // each type.
        for (int type : types)
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
    }

    static MainActivity openMenu() {
        addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The background colour shows on the layout and on the Start text. The foreground colour shows
     * on the high score text and on LineB.
     */
    static void assertMenuColors(MainActivity activity, int background, int foreground) {
        assertEquals(background, ((ColorDrawable) activity.findViewById(R.id.MainLayout).getBackground()).getColor());
        assertEquals(foreground, ((TextView) activity.findViewById(R.id.HighScore)).getCurrentTextColor());
        assertEquals(background, ((TextView) activity.findViewById(R.id.StartText)).getCurrentTextColor());
        assertEquals(foreground, ((ColorDrawable) activity.findViewById(R.id.LineB).getBackground()).getColor());
    }

    @Test
    public void menuOpensWithStoredSettings() {
        preferences().edit().putInt("Difficulty", 2).putBoolean("StopBall", false).putLong("HighScoreHard", 42)
                .putLong("HighScoreHardStopBall", 7).putInt("ColorOffset", 10).commit();

        MainActivity activity = openMenu();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Difficulty 2 with stop-ball off shows HighScoreHard's 42, not the 7 stored under the
        // stop-ball key.
        assertEquals("42", text(activity, R.id.HighScore));
        // 0xA0A0A0 times 0xCD6090, and the same with both masked by 0xAA.
        assertMenuColors(activity, 0xFF803C5A, 0xFF551450);
        View banner = ((LinearLayout) activity.findViewById(R.id.MainLayout)).getChildAt(0);
        // The banner is the layout's first child. It ends up GONE because AdView's loadAd reports
        // ERROR_CODE_NO_FILL to its listener.
        assertTrue(banner instanceof AdView);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void missingSensorShowsErrorDialogThatCloses() {
        // Only the accelerometer is added, so the magnetic sensor is missing.
        addSensors(Sensor.TYPE_ACCELEROMETER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.game_error), shadowOf(dialog).getTitle().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's click reaches the dialog through the main looper, which is idled before
        // checking that the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    static int tint(SeekBar bar) {
        // Layer 0 of the bar's progress LayerDrawable carries the tint as a PorterDuffColorFilter.
        return ((PorterDuffColorFilter) ((LayerDrawable) bar.getProgressDrawable()).getDrawable(0).getColorFilter()).getColor();
    }

    @Test
    public void settingsDialogShowsAndSavesSettings() {
        preferences().edit().putInt("Difficulty", 1).putBoolean("StopBall", true).putInt("Sensitivity", 768)
                .putInt("ColorOffset", 10).putLong("HighScoreEasy", 9).putLong("HighScoreMediumStopBall", 3).commit();
        MainActivity activity = openMenu();
        MainActivity._score = 5;

        activity.findViewById(R.id.Settings).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((CheckBox) dialog.findViewById(R.id.StopBall)).isChecked());
        // Difficulty 1 is shown as Medium.
        assertTrue(((RadioButton) dialog.findViewById(R.id.Medium)).isChecked());
        SeekBar sensitivityBar = dialog.findViewById(R.id.SensitivityBar);
        // The bar is inverted: progress = max_sensitivity + MIN_SENSITIVITY - sensitivity.
        assertEquals(1024 + 384 - 768, sensitivityBar.getProgress());
        SeekBar lightOffsetBar = dialog.findViewById(R.id.LightOffsetBar);
        assertEquals(10, lightOffsetBar.getProgress());
        assertEquals(0xFFCD6090, tint(lightOffsetBar));

        ((CheckBox) dialog.findViewById(R.id.StopBall)).setChecked(false);
        ((RadioButton) dialog.findViewById(R.id.Easy)).setChecked(true);
        // Checking Easy unchecks Medium, since they are radio buttons in the same group.
        assertFalse(((RadioButton) dialog.findViewById(R.id.Medium)).isChecked());
        sensitivityBar.setProgress(0);
        lightOffsetBar.setProgress(4);
        assertEquals(0xFFD1EEEE, tint(lightOffsetBar));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(preferences().getBoolean("StopBall", true));
        // Easy is saved as difficulty 0.
        assertEquals(0, preferences().getInt("Difficulty", -1));
        // The bar at 0 is the largest sensitivity, the one GameActivity scales against.
        assertEquals(MainActivity._maxSensitivity, preferences().getInt("Sensitivity", -1));
        assertEquals(1024 + 384, MainActivity._maxSensitivity);
        assertEquals(4, preferences().getInt("ColorOffset", -1));
        // Easy without stop-ball now shows HighScoreEasy's 9 rather than the 3 stored under
        // HighScoreMediumStopBall.
        assertEquals("9", text(activity, R.id.HighScore));
        // The current score reads 0 after saving, even though _score was 5.
        assertEquals("0", text(activity, R.id.CurrentScore));
        // 0xA0A0A0 times 0xD1EEEE, and the same with both masked by 0xAA.
        assertMenuColors(activity, 0xFF839595, 0xFF506A6A);
    }

    static MotionEvent touch(int action, float... xy) {
        // xy holds x,y pairs, so there is one pointer per pair, with ids 0, 1 and so on.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; ++i) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        // Down time and event time are 0, x and y precision are 1, and meta state, buttons,
        // device, edge flags, source and flags are all 0.
        return MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void twoFingersShowMoveAndStoreTheSpotlight() {
        MainActivity activity = openMenu();
        View spotlight = activity.findViewById(R.id.SpotlightView);
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();

        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 40, 400));
        // A single finger doesn't show the spotlight and stores nothing.
        assertEquals(View.INVISIBLE, spotlight.getVisibility());
        assertFalse(preferences().contains("X"));

        // The pointer-index bits mark pointer 1 as the one that went down.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 400, 100, 460));
        assertEquals(View.VISIBLE, spotlight.getVisibility());
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300, 220, 460));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 220, 460));
        assertEquals(View.VISIBLE, spotlight.getVisibility());
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 300));

        assertEquals(View.INVISIBLE, spotlight.getVisibility());
        // The stored centre is the midpoint of the two fingers, scaled by the display size: (100 +
        // 220) / 2 = 160 over the width, and (300 + 460) / 2 = 380 over the height.
        assertEquals(160F / width, preferences().getFloat("X", 0), 1e-6);
        assertEquals(380F / height, preferences().getFloat("Y", 0), 1e-6);
        // The radius is half the distance between the fingers: dx 120 and dy 160 give 200, so the
        // radius is 100.
        assertEquals(100F, preferences().getFloat("Radius", 0), 1e-4);

        // A fresh menu loads the stored spotlight into the static fields.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(160F / width, MainActivity._spotlightPoint[0], 1e-6);
        assertEquals(380F / height, MainActivity._spotlightPoint[1], 1e-6);
        assertEquals(100F, MainActivity._spotlightRadius, 1e-4);
    }
}
