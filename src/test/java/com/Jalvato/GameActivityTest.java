/*
 * Drives GameActivity under Robolectric, where no GL thread or sensor thread runs. Helpers launch
 * the game from the menu's Start button, call the GLSurfaceView renderer's callbacks by hand, feed
 * built accelerometer and magnetic-field events, and read or write the packed static _movement
 * value. The tests cover a whole round through to the stored high score, the jump and sideways
 * step that tilting produces, sensors across pause and resume, the walls, pickups and the slide
 * that ends a round. MainActivity and GameActivity keep shared state in static fields, so tests
 * set those directly and read them back.
 */
package com.Jalvato;

import static com.Jalvato.MainActivityTest.addSensors;
import static com.Jalvato.MainActivityTest.openMenu;
import static com.Jalvato.MainActivityTest.preferences;
import static com.Jalvato.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.NumberFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * Sixty seconds in nanoseconds. It caps every waiting loop below, so a game that never reaches
     * the awaited state fails an assertion instead of hanging.
     */
    static final long BOUND = 60_000_000_000L;

    /**
     * Clicks Start and checks that the launch used request code 200. It then builds GameActivity
     * from that same intent through Robolectric's setup, which runs create, start and resume.
     */
    static GameActivity startGame(MainActivity menu) {
        menu.findViewById(R.id.StartText).performClick();
        ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(200, started.requestCode);
        return Robolectric.buildActivity(GameActivity.class, started.intent).setup().get();
    }

    /** Plays the GL thread's part: the surface comes up once, then frames are drawn. */
    static GLSurfaceView.Renderer surface(GameActivity game) {
        // The GLSurfaceView is the content frame's first child. Its renderer is read from
        // GLSurfaceView's private mRenderer field by reflection, since no GL thread calls it here.
        GLSurfaceView view = (GLSurfaceView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        // Created once, then sized to 320 by 470, with null GL arguments, before any frame is
        // drawn.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 470);
        return renderer;
    }

    static void frame(GLSurfaceView.Renderer renderer) throws InterruptedException {
        // The short sleep makes System.nanoTime advance, so each frame sees some time passed since
        // the last.
        Thread.sleep(5);
        renderer.onDrawFrame(null);
    }

    /** One frame with the sideways step that the sensor thread would pack into _movement. */
    static float steer(GLSurfaceView.Renderer renderer, float step) throws InterruptedException {
        // The mask keeps the high half, which is the jump height, at zero. For example, -0.5F has
        // its sign bit set, so the unmasked int would widen to a long whose upper 32 bits are all
        // ones, and height() would read -1.
        GameActivity._movement.set(Float.floatToIntBits(step) & 0xFFFFFFFFL);
        frame(renderer);
        // Cleared after the frame so that later frames don't keep applying the same step.
        GameActivity._movement.set(0);
        return GameActivity.Ball.GetHorizontalLocation();
    }

    static SensorEvent magnetic() {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
                .setValues(new float[] {30F, 0F, 0F}).build();
    }

    /** The gravity that a device held at this pitch and roll, in degrees, reads. */
    static SensorEvent accelerometer(double pitch, double roll) {
        // Pitch 0 and roll 0 read (0, 0, g). Pitch 0 and roll 20 read about (-3.354, 0, 9.215),
        // because sin 20° ≈ 0.342 and cos 20° ≈ 0.940.
        double g = SensorManager.GRAVITY_EARTH, p = Math.toRadians(pitch), r = Math.toRadians(roll);
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {(float) (-g * Math.cos(p) * Math.sin(r)), (float) (-g * Math.sin(p)), (float) (g * Math.cos(p) * Math.cos(r))}).build();
    }

    /** The ellipse producer threads that are alive now. */
    static Set<Thread> producers() {
        Set<Thread> producers = new HashSet<>();
        // getAllStackTraces lists only live threads. A thread counts when its class is declared
        // inside GameRenderer, such as an anonymous Thread subclass there.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getEnclosingClass() == GameActivity.GameRenderer.class)
                producers.add(thread);
        return producers;
    }

    static int height() {
        // The upper 32 bits of _movement hold the jump height as an int.
        return (int) (GameActivity._movement.get() >> 32);
    }

    static float step() {
        // The lower 32 bits hold the sideways step as float bits, and the int cast drops the
        // height.
        return Float.intBitsToFloat((int) GameActivity._movement.get());
    }

    @Test
    public void roundPlaysToItsEndAndKeepsTheHighScore() throws Exception {
        // Both sensors are added before the menu is built, because the menu checks for them when
        // it opens.
        addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        ActivityController<MainActivity> menuController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity menu = menuController.get();
        menu.findViewById(R.id.StartText).performClick();
        ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(GameActivity.class.getName(), started.intent.getComponent().getClassName());
        // The menu is paused and stopped as it would be behind the game, so restart and resume
        // below replay its return.
        menuController.pause().stop();

        // Taken before the game starts, so that the difference isolates the producer this game
        // starts from threads left by other tests.
        Set<Thread> earlier = producers();
        ActivityController<GameActivity> gameController = Robolectric.buildActivity(GameActivity.class, started.intent).setup();
        GameActivity game = gameController.get();
        Set<Thread> producer = producers();
        producer.removeAll(earlier);
        GLSurfaceView.Renderer renderer = surface(game);
        // Frames are drawn until the game finishes on its own or BOUND runs out.
        for (long end = System.nanoTime() + BOUND; !game.isFinishing() && System.nanoTime() < end; )
            frame(renderer);

        // The finished game's ellipse producer ends once the activity is destroyed.
        gameController.pause().stop().destroy();
        assertEquals(1, producer.size());
        for (Thread thread : producer) {
            // Waits up to 10 s for the thread to end.
            thread.join(10_000);
            assertFalse(thread.isAlive());
        }

        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
        long score = MainActivity._score;
        assertTrue(score >= 1);
        // receiveResult hands the game's result code and intent to the menu. The assertions below
        // then find the score in preferences and, formatted for the locale, in the HighScore view.
        shadowOf(menu).receiveResult(started.intent, shadowOf(game).getResultCode(), shadowOf(game).getResultIntent());
        menuController.restart().resume();
        assertEquals(score, preferences().getLong("HighScoreMediumStopBall", 0));
        assertEquals(NumberFormat.getInstance().format(score), text(menu, R.id.HighScore));
    }

    @Test
    public void onlyAHigherFinishedRoundRaisesTheHighScore() {
        preferences().edit().putLong("HighScoreMediumStopBall", 20).commit();
        MainActivity menu = openMenu();

        menu.findViewById(R.id.StartText).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivityForResult().intent;
        MainActivity._score = 12;
        // 12 is below the stored 20, so an OK result leaves the high score at 20.
        shadowOf(menu).receiveResult(intent, Activity.RESULT_OK, new Intent());
        assertEquals(20, preferences().getLong("HighScoreMediumStopBall", 0));

        menu.findViewById(R.id.StartText).performClick();
        intent = shadowOf(menu).getNextStartedActivityForResult().intent;
        MainActivity._score = 30;
        // 30 would beat 20, but a cancelled result carrying null data doesn't count.
        shadowOf(menu).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(20, preferences().getLong("HighScoreMediumStopBall", 0));
        // The static _highScore stays 20 as well.
        assertEquals(20, MainActivity._highScore);
    }

    @Test
    public void menuOpenedAgainKeepsEachCollisionWidthToItsFanAndTheGameHoldsPortrait() throws Exception {
        // The menu is opened twice, so the static fan list must still hold 128 entries rather than
        // a second set added on top.
        openMenu();
        MainActivity menu = openMenu();
        assertEquals(128, MainActivity._ellipsesTriangleFan.size());
        for (int i = 0; i < 128; ++i) {
            float[] fan = MainActivity._ellipsesTriangleFan.get(i);
            float widest = 0F;
            // Each vertex takes three floats, so fan[j * 3] is the first coordinate of vertices 1
            // to 95, and index 0 is skipped. The widest absolute value among them must equal
            // _ellipseRadius exactly.
            for (int j = 1; j < 96; ++j)
                widest = Math.max(widest, Math.abs(fan[j * 3]));
            assertEquals(widest, MainActivity._ellipseRadius[i], 0F);
        }
        // Both activities must declare portrait in the manifest.
        for (Class<?> activity : new Class<?>[] {MainActivity.class, GameActivity.class})
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                    menu.getPackageManager().getActivityInfo(new ComponentName(menu, activity), 0).screenOrientation);
    }

    @Test
    public void pitchSwingStartsClimbsAndEndsAJump() throws Exception {
        GameActivity game = startGame(openMenu());
        // The magnetic sample comes first, and pitch 0 sets the baseline, which is no swing and so
        // leaves height at 0.
        game.onSensorChanged(magnetic());
        game.onSensorChanged(accelerometer(0, 10));
        assertEquals(0, height());

        // A quick pitch swing on the ground starts a jump, and a swing on the way keeps it climbing.
        Thread.sleep(20);
        // Each sleep puts real time between samples, so a change in pitch arrives at some rate:
        // here 0 to -30 degrees over 20 ms.
        game.onSensorChanged(accelerometer(-30, 10));
        int start = height();
        assertTrue(start > 0);
        Thread.sleep(20);
        game.onSensorChanged(accelerometer(-40, 10));
        assertTrue(height() > start);

        // Held still, the ball rises on while the swing decays, then falls back to the ground.
        int highest = height();
        // Pitch is held at -40 every 10 ms while the ball is in the air, and the peak is tracked
        // until it lands or BOUND runs out.
        for (long end = System.nanoTime() + BOUND; height() > 0 && System.nanoTime() < end; ) {
            Thread.sleep(10);
            game.onSensorChanged(accelerometer(-40, 10));
            highest = Math.max(highest, height());
        }
        assertTrue(highest > start + 10);
        assertEquals(0, height());

        // A swing back past the decline tolerance, 380 ms after the last climb, drops it at once.
        game.onSensorChanged(accelerometer(-70, 10));
        // -40 to -70 is a 30-degree swing, which starts a new jump.
        assertTrue(height() > 0);
        Thread.sleep(400);
        // -70 to 75 is a swing of 145 degrees the other way.
        game.onSensorChanged(accelerometer(75, 10));
        assertEquals(0, height());
        // Right after that decline the sideways step is scaled by sensitivity over its maximum.
        assertTrue(step() > 0);
    }

    @Test
    public void sidewaysStepFollowsTheRoll() throws Exception {
        GameActivity game = startGame(openMenu());
        game.onSensorChanged(magnetic());
        // Roll changes while pitch stays at 0, so the step moves but no jump starts.
        game.onSensorChanged(accelerometer(0, 20));
        Thread.sleep(20);
        // The second sample, 20 ms later, gives a step.
        game.onSensorChanged(accelerometer(0, 20));
        assertTrue(step() > 0);
        Thread.sleep(20);
        // Flipping the roll to -20 flips the step's sign.
        game.onSensorChanged(accelerometer(0, -20));
        assertTrue(step() < 0);
        assertEquals(0, height());
    }

    @Test
    public void pauseLeavesNoSensorAndResumeStepsFromAFreshSample() throws Exception {
        MainActivity menu = openMenu();
        menu.findViewById(R.id.StartText).performClick();
        // Unlike startGame, this keeps the controller so the test can pause and resume the game.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, shadowOf(menu).getNextStartedActivityForResult().intent).setup();
        GameActivity game = controller.get();
        SensorManager sensorManager = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sensorManager);

        // Paused within the accelerometer's 256 ms delay, the game is left with no sensor.
        controller.pause();
        // 400 ms outlasts the 256 ms delay, so any late registration would have shown up by now.
        Thread.sleep(400);
        assertFalse(sensors.hasListener(game));
        controller.resume();
        // Re-registration may come later, so the accelerometer listener is polled every 10 ms, up
        // to BOUND, before the magnetic one is checked.
        for (long end = System.nanoTime() + BOUND; !sensors.hasListener(game, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)) && System.nanoTime() < end; )
            Thread.sleep(10);
        assertTrue(sensors.hasListener(game, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)));

        // The first sample after a pause doesn't step over the whole pause.
        game.onSensorChanged(magnetic());
        game.onSensorChanged(accelerometer(0, 20));
        Thread.sleep(20);
        game.onSensorChanged(accelerometer(0, 20));
        // The step produced by a 20 ms gap between samples, kept as the reference.
        float step = step();
        assertTrue(step > 0);
        controller.pause();
        Thread.sleep(300);
        controller.resume();
        game.onSensorChanged(accelerometer(0, 20));
        // A step spanning the whole 300 ms pause would exceed the 20 ms reference, but this one
        // comes out smaller.
        assertTrue(step() < step);
    }

    @Test
    public void wallStopsOrSendsTheBallToTheOtherWall() throws Exception {
        GameActivity game = startGame(openMenu());
        GLSurfaceView.Renderer renderer = surface(game);

        // From the centre, 0, a 0.5 step lands the ball at 0.5.
        assertEquals(0.5F, steer(renderer, 0.5F), 1e-6);
        // Stop-ball is on with default settings.
        assertTrue(MainActivity._stopBall);
        // 0.5 + 0.5 = 1.0 passes the wall, so the ball is held at 0.88.
        assertEquals(0.88F, steer(renderer, 0.5F), 1e-6);
        MainActivity._stopBall = false;
        // With stop-ball off, 0.88 + 0.5 = 1.38 crosses the wall, and the ball comes out at -0.88,
        // the other wall.
        assertEquals(-0.88F, steer(renderer, 0.5F), 1e-6);
    }

    @Test
    public void pickupSetsTheBoostDeadline() throws Exception {
        GameActivity game = startGame(openMenu());
        GLSurfaceView.Renderer renderer = surface(game);
        // The renderer's private list, read by reflection, is the live list, so the loops below
        // watch it change.
        List<GameActivity.UpgradesQueue> upgrades = ReflectionHelpers.getField(renderer, "_upgrades");
        // At medium a pickup comes with the ellipse that is spawned when the score is 11.
        MainActivity._score = 11;
        for (long end = System.nanoTime() + BOUND; upgrades.isEmpty() && System.nanoTime() < end; )
            frame(renderer);

        GameActivity.UpgradesQueue pickup = upgrades.get(0);
        // A step equal to the pickup's x minus the ball's x puts the ball on the pickup's column
        // in a single frame.
        steer(renderer, pickup._upgrade.get(0) - GameActivity.Ball.GetHorizontalLocation());
        long before = System.nanoTime();
        assertEquals(0, GameActivity._upgradeNano.get());
        for (long end = System.nanoTime() + BOUND; upgrades.contains(pickup) && System.nanoTime() < end; )
            frame(renderer);

        // The boost deadline ends up more than 14 s past the moment the ball was lined up.
        assertTrue(GameActivity._upgradeNano.get() > before + 14_000_000_000L);
    }

    @Test
    public void landingInAnEllipseSlidesTheBallIntoItThenEndsTheRound() throws Exception {
        GameActivity game = startGame(openMenu());
        GLSurfaceView.Renderer renderer = surface(game);
        List<GameActivity.EllipsesQueue> ellipses = ReflectionHelpers.getField(renderer, "_ellipses");
        for (long end = System.nanoTime() + BOUND; ellipses.isEmpty() && System.nanoTime() < end; )
            frame(renderer);

        // The ball goes a little off the ellipse's centre, toward the middle of the field.
        GameActivity.EllipsesQueue ellipse = ellipses.get(0);
        float x = ellipse._ellipse.get(0);
        // The target sits 0.1 inside the centre, toward the middle. For x = 0.4 it is 0.3, and for
        // x = -0.4 it is -0.3.
        steer(renderer, x - Math.signum(x) * 0.1F - GameActivity.Ball.GetHorizontalLocation());
        // _gameOver is a private renderer field, read again on each pass.
        for (long end = System.nanoTime() + BOUND; !(boolean) ReflectionHelpers.getField(renderer, "_gameOver") && System.nanoTime() < end; )
            frame(renderer);
        // The ball's position when the round is declared over, the reference for how far it
        // slides.
        float[] start = GameActivity.Ball.GetBall();

        int frames = 0;
        // At most 1000 frames are drawn, so a slide that never finishes fails instead of looping.
        while (!game.isFinishing() && frames < 1000) {
            frame(renderer);
            ++frames;
        }
        float[] end = GameActivity.Ball.GetBall();
        // About 120 frames shrink the ball from its starting radius to under one radius step.
        assertTrue(frames > 100 && frames < 140);
        assertTrue(end[3] - end[0] < 0.0011375F);
        // The slide must close at least 90% of the ball's starting gap to the ellipse's centre, on
        // each axis.
        assertTrue(Math.abs(end[0] - x) < 0.1F * Math.abs(start[0] - x));
        assertTrue(Math.abs(end[1] - ellipse._ellipse.get(1)) < 0.1F * Math.abs(start[1] - ellipse._ellipse.get(1)));
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
    }
}
