/*
 * Runs the game's menu screen. It loads saved settings and the matching high score from shared
 * preferences, tints the layout with the chosen spotlight color, and builds the vertex and color
 * arrays held in this class's static fields and in GameActivity.Ball. Starting a game zeroes the
 * score and launches GameActivity with request code 200, and onActivityResult then saves a higher
 * score under a key built from difficulty and stop-ball. A settings dialog rewrites the
 * preferences and recolors the views. A two-finger gesture previews the spotlight circle in
 * SpotlightView, and its center and radius are saved once a touch arrives with any other pointer
 * count.
 */
package com.Jalvato;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

/**
 * Shares its state with the game through static fields, so a second instance would overwrite the
 * first one's geometry and settings rather than keep its own copy.
 */
public class MainActivity extends Activity {

    //Variables
    enum Difficulty
    {
        /**
         * The settings store and compare only ordinals (EASY 0, MEDIUM 1, HARD 2), so reordering
         * these constants would remap every saved difficulty and high-score key.
         */
        EASY, MEDIUM, HARD
    }
    /**
     * Neutral gray with 0xA0 = 160 in each channel; its top byte is zero, and every color built
     * from it is turned into an opaque "#RRGGBB" string.
     */
    static int BASE_COLOR = 0x00A0A0A0;
    /**
     * Each entry holds RGB only; the chosen entry tints the menu, the ambient light and the
     * settings seek bar.
     */
    static int [] SPOTLIGHT_COLORS =
                  {0x00CCCC00, 0x00FFD700, 0x0066CC00, 0x0000CC00, 0x00D1EEEE, 0x0000CCCC, 0x000066CC,
                   0x000000CC, 0x00BF3EFF, 0x006600CC, 0x00CD6090, 0x00CC00CC, 0x00FF1493, 0x00CC0066,
                   0x00FF4040, 0x00CC0000, 0x00FFA54F, 0x00CC6600};
    /**
     * Floor added to every sensitivity taken from the bar, so the stored value never drops below
     * 384; when nothing is saved, the default is 384 + 384 = 768.
     */
    static int MIN_SENSITIVITY = 384;
    /**
     * Two tints derived from BASE_COLOR and the spotlight color: [0] is the lighter one for the
     * background and button text, [1] the darker one for labels, lines and button backgrounds.
     */
    private int [] _baseColors = new int[2];
    /**
     * Filled in onCreate from the default display; onTouchEvent divides the spotlight center by it
     * to store fractions.
     */
    private Point _displaySize = new Point();
    /**
     * Text sizes as fractions of display height: [0] for the small labels, [1] for the large ones;
     * on a 1920-pixel-tall screen they give 24 and 33.6, passed to setTextSize in its default sp
     * units.
     */
    private float [] _textSize = new float[] {0.0125f, 0.0175f};
    /**
     * Banner added to the top of the main layout; the lifecycle methods forward resume, pause and
     * destroy to it.
     */
    private AdView _adView;
    /**
     * Whether the stop-ball option is enabled.
     */
    static boolean _stopBall;
    /**
     * The index of the set difficulty.
     */
    static int _difficulty;
    /**
     * The index of the color used in the spotlight in the range <code>[0, 17]</code> - default is 4.
     */
    static int _colorOffset;
    /**
     * The set highest score in the currently set <code>_difficulty</code> and <code>_stopBall</code>.
     */
    static long _highScore;
    /**
     * The score after the game.
     */
    static long _score;
    /**
     * The data needed to draw the triangle fan representing the upgrade.
     */
    static float [] _upgradeTriangleFan;
    /**
     * The data needed to draw the triangle fan representing the background.
     */
    static FloatBuffer _background;
    /**
     * The data needed to draw the triangle fans representing the walls.
     */
    static FloatBuffer [] _walls = new FloatBuffer[2];
    /**
     * The data needed to draw the triangle fan representing the shadow.
     */
    static FloatBuffer _shadow;
    /**
     * The data needed to draw the triangle fan representing the ball.
     */
    static FloatBuffer _ball;
    /**
     * The data needed to draw all the triangle fans representing the ellipses.
     */
    static ArrayList<float[]> _ellipsesTriangleFan = new ArrayList<>(GameActivity.GameRenderer.MAX_LEVELS);
    /**
     * The color data of the ambient light (RGBA) used to illuminate the other surface colors.
     */
    static float [] _ambientLightRGBA = new float[16];
    /**
     * Direct buffer filled once in onCreate from the 16 floats above, four identical RGBA entries
     * for the four background vertices.
     */
    static FloatBuffer _ambientLightColor;
    /**
     * The color data of the background (RGBA).
     */
    static float [] _backgroundRGBA = new float[16];
    /**
     * Same layout as _ambientLightColor: four RGBA entries, one per background vertex.
     */
    static FloatBuffer _backgroundColor;
    /**
     * The color data of the upgrade (RGBA).
     */
    static FloatBuffer _upgradeColor;
    /**
     * The color data of the ellipses (RGBA).
     */
    static FloatBuffer _ellipseColor;
    /**
     * The color data of the ball (RGBA).
     */
    static FloatBuffer _ballColor;
    /**
     * The color data of the shadow (RGBA).
     */
    static FloatBuffer _shadowColor;
    /**
     * The color data of the walls (RGBA).
     */
    static float [] _wallRGBA = new float[12];
    /**
     * Holds three RGBA entries, one per vertex of a wall triangle.
     */
    static FloatBuffer _wallColor;
    /**
     * The maximum sensitivity value.
     */
    static int _maxSensitivity;
    /**
     * The set sensitivity value.
     */
    static int _sensitivity;
    /**
     * The point around which the spotlight will be drawn.
     */
    static float [] _spotlightPoint = new float[2];
    /**
     * The spotlight's radius.
     */
    static float _spotlightRadius;
    /**
     * The largest horizontal half-width of each ellipse.
     */
    static float [] _ellipseRadius = new float[GameActivity.GameRenderer.MAX_LEVELS];
    /**
     * The score to be displayed on the screen.
     */
    static String _scoreString = "0";

    /**
     * Loads the layout, settings and high score, then builds every shared buffer; the try block
     * stops at the first failure and shows an error dialog instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must come first, as Activity requires the superclass call before the rest of setup.
        super.onCreate(savedInstanceState);

        //Enable GoogleAds banner
        _adView = new AdView(this);
        // The unit id comes from string resources, so changing it needs no code edit.
        _adView.setAdUnitId(getString(R.string.AD_UNIT_ID));
        // The smart banner fits its width to the screen.
        _adView.setAdSize(AdSize.SMART_BANNER);
        // Kept GONE so the banner takes no layout space until an ad has actually loaded.
        _adView.setVisibility(View.GONE);
        // Only onAdLoaded changes anything; the other callbacks just pass through to the
        // superclass.
        _adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // All listed codes fall through to default, so every failure ends in the same
                // superclass call and the banner stays hidden.
                switch (errorCode)
                {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:   //something happened inside AdMob; the ad request may be successful if tried again later.
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:  //Invalid request.
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:    //cannot load ad because the network is unavailable.
                    case AdRequest.ERROR_CODE_NO_FILL:          //AdMob didn't win the auction to show ad or it didn't have an ad to show.
                    default:
                        super.onAdFailedToLoad(errorCode);
                }
            }
            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Revealing the banner only here means a failed or pending request never leaves an
                // empty strip on the menu.
                _adView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
        // Uses the full display size, not the view size, so the saved spotlight fractions are
        // relative to the whole screen.
        _displaySize.set(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight());

        // Loaded from assets once and reused for every text view below.
        Typeface CONCV = Typeface.createFromAsset(getAssets(), "fonts/CONCV.ttf");

        // The layout must be set before any findViewById; the banner goes in at index 0 so it sits
        // above the rest of the layout.
        setContentView(R.layout.activity_main);
        ((LinearLayout) findViewById(R.id.MainLayout)).addView(_adView, 0);
        // The request is async; visibility flips in onAdLoaded when it succeeds.
        _adView.loadAd(new AdRequest.Builder().build());
        //Set new font for all the text views
        ((TextView) findViewById(R.id.HighScoreText)).setTypeface(CONCV);
        ((TextView) findViewById(R.id.HighScoreText)).setTextSize(_textSize[1]*getWindowManager().getDefaultDisplay().getHeight());
        ((TextView) findViewById(R.id.HighScore)).setTypeface(CONCV);
        ((TextView) findViewById(R.id.HighScore)).setTextSize(_textSize[1]*getWindowManager().getDefaultDisplay().getHeight());
        ((TextView) findViewById(R.id.ScoreText)).setTypeface(CONCV);
        ((TextView) findViewById(R.id.ScoreText)).setTextSize(_textSize[0]*getWindowManager().getDefaultDisplay().getHeight());
        ((TextView) findViewById(R.id.CurrentScore)).setTypeface(CONCV);
        ((TextView) findViewById(R.id.CurrentScore)).setTextSize(_textSize[0]*getWindowManager().getDefaultDisplay().getHeight());
        ((TextView) findViewById(R.id.StartText)).setTypeface(CONCV);
        ((TextView) findViewById(R.id.StartText)).setTextSize(_textSize[1]*getWindowManager().getDefaultDisplay().getHeight());
        ((TextView) findViewById(R.id.Settings)).setTypeface(CONCV);
        ((TextView) findViewById(R.id.Settings)).setTextSize(_textSize[0]*getWindowManager().getDefaultDisplay().getHeight());
        ((TextView) findViewById(R.id.SpotlightText)).setTypeface(CONCV);

        //Load settings
        _stopBall = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).getBoolean("StopBall", true);
        // Stored as the enum ordinal, with MEDIUM (1) when nothing is saved; with _stopBall it
        // selects one of six high-score keys, for example MEDIUM with stop-ball reads
        // HighScoreMediumStopBall, defaulting to 0.
        _difficulty = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).getInt("Difficulty", Difficulty.MEDIUM.ordinal());

        //Load the high score associated with these settings
        _highScore = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).getLong((_difficulty == Difficulty.EASY.ordinal())? ((_stopBall == true)? "HighScoreEasyStopBall" : "HighScoreEasy")
                                                                                                                         : ((_difficulty == Difficulty.MEDIUM.ordinal())? ((_stopBall == true)? "HighScoreMediumStopBall" : "HighScoreMedium")
                                                                                                                                                                        : ((_stopBall == true)? "HighScoreHardStopBall" : "HighScoreHard")), 0);
        //Load the default sensitivity setting
        _sensitivity = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).getInt("Sensitivity", MIN_SENSITIVITY + 384);
        //Load the default color offset setting
        _colorOffset = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).getInt("ColorOffset", 4);
        //Load the old spotlight point and radius
        _spotlightPoint[0] = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).getFloat("X", 0.5F); //Normalized
        // X and Y are read as fractions of the display size, as onTouchEvent writes them, so the
        // default 0.5 and 0.65 mean mid-width and 65% of the height.
        _spotlightPoint[1] = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).getFloat("Y", 0.65F); //Normalized
        // The radius, unlike the center, is stored in pixels, 450 by default.
        _spotlightRadius = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).getFloat("Radius", 450F);
        //Load the maximum sensitivity value
        _maxSensitivity = Integer.parseInt(getString(R.string.max_sensitivity)) + MIN_SENSITIVITY;
        //Generate HEX colors for the text views, line views and background
        _baseColors[0] = Color.parseColor(("#"
                        //R
                        + ("00" + Integer.toHexString((int) (255F * ((1F / 255F * ((BASE_COLOR >> 16) & 0xFF)) * (1F / 255F * ((SPOTLIGHT_COLORS[_colorOffset] >> 16) & 0xFF)))))).toUpperCase(Locale.ENGLISH).substring(Integer.toHexString(((int) ((1F / 255F * ((BASE_COLOR >> 16) & 0xFF)) * (1F / 255F * ((SPOTLIGHT_COLORS[_colorOffset] >> 16) & 0xFF)) * 255F))).length())
                        //G
                        + ("00" + Integer.toHexString((int) (255F * ((1F / 255F * ((BASE_COLOR >> 8) & 0xFF)) * (1F / 255F * ((SPOTLIGHT_COLORS[_colorOffset] >> 8) & 0xFF)))))).toUpperCase(Locale.ENGLISH).substring(Integer.toHexString(((int) ((1F / 255F * ((BASE_COLOR >> 8) & 0xFF)) * (1F / 255F * ((SPOTLIGHT_COLORS[_colorOffset] >> 8) & 0xFF)) * 255F))).length())
                        //B
                        + ("00" + Integer.toHexString((int) (255F * ((1F / 255F * (BASE_COLOR & 0xFF)) * (1F / 255F * (SPOTLIGHT_COLORS[_colorOffset] & 0xFF)))))).toUpperCase(Locale.ENGLISH).substring(Integer.toHexString(((int) ((1F / 255F * (BASE_COLOR & 0xFF)) * (1F / 255F * (SPOTLIGHT_COLORS[_colorOffset] & 0xFF)) * 255F))).length())));
        // Each channel multiplies two 0–1 intensities and scales back to 0–255, and "00" plus the
        // hex digits cut at the hex length keeps exactly two digits (5 gives "005".substring(1) =
        // "05"). This darker tint first masks with 0xAA: for offset 4 (0xD1EEEE) red is 0xA0 and
        // 0x80, so 160·128/255 ≈ 80.3 truncates to 80 = "50", against 160·209/255 ≈ 131 = "83" in
        // _baseColors[0].
        _baseColors[1] = Color.parseColor("#" + (("00" + Integer.toHexString((int) (255F * ((1F / 255F * ((BASE_COLOR >> 16) & 0xAA)) * (1F / 255F * ((SPOTLIGHT_COLORS[_colorOffset] >> 16) & 0xAA)))))).toUpperCase(Locale.ENGLISH).substring(Integer.toHexString(((int) ((1F / 255F * ((BASE_COLOR >> 16) & 0xAA)) * (1F / 255F * ((SPOTLIGHT_COLORS[_colorOffset] >> 16) & 0xAA)) * 255F))).length())
                + ("00" + Integer.toHexString((int) (255F * ((1F / 255F * ((BASE_COLOR >> 8) & 0xAA)) * (1F / 255F * ((SPOTLIGHT_COLORS[_colorOffset] >> 8) & 0xAA)))))).toUpperCase(Locale.ENGLISH).substring(Integer.toHexString(((int) ((1F / 255F * ((BASE_COLOR >> 8) & 0xAA)) * (1F / 255F * ((SPOTLIGHT_COLORS[_colorOffset] >> 8) & 0xAA)) * 255F))).length())
                + ("00" + Integer.toHexString((int) (255F * ((1F / 255F * (BASE_COLOR & 0xAA)) * (1F / 255F * (SPOTLIGHT_COLORS[_colorOffset] & 0xAA)))))).toUpperCase(Locale.ENGLISH).substring(Integer.toHexString(((int) ((1F / 255F * (BASE_COLOR & 0xAA)) * (1F / 255F * (SPOTLIGHT_COLORS[_colorOffset] & 0xAA)) * 255F))).length())));

        //Generate light color
        for(int i = 0; i < 4; ++i) {
            //R
            _ambientLightRGBA[i * 4 + 0] = 1F / 255F * ((SPOTLIGHT_COLORS[_colorOffset] >> 16) & 0xCC);
            //G
            _ambientLightRGBA[i * 4 + 1] = 1F / 255F * ((SPOTLIGHT_COLORS[_colorOffset] >> 8) & 0xCC);
            //B
            _ambientLightRGBA[i * 4 + 2] = 1F / 255F * (SPOTLIGHT_COLORS[_colorOffset] & 0xCC);
            //A
            _ambientLightRGBA[i * 4 + 3] = 1F;
        }
        //Generate background color
        for(int i = 0; i < 4; ++i) {
            //R
            _backgroundRGBA[i * 4 + 0] = 1F / 255F * ((BASE_COLOR >> 16) & 0xFF);
            //G
            _backgroundRGBA[i * 4 + 1] = 1F / 255F * ((BASE_COLOR >> 8) & 0xFF);
            //B
            _backgroundRGBA[i * 4 + 2] = 1F / 255F * (BASE_COLOR & 0xFF);
            //A
            _backgroundRGBA[i * 4 + 3] = 1F;
        }
        //Generate walls' color
        for(int i = 0; i < 3; ++i) {
            //R
            _wallRGBA[i * 4 + 0] = (1F / 255F * ((BASE_COLOR >> 16) & 0xFF)) * 0.75F;
            //G
            _wallRGBA[i * 4 + 1] = (1F / 255F * ((BASE_COLOR >> 8) & 0xFF)) * 0.75F;
            //B
            _wallRGBA[i * 4 + 2] = (1F / 255F * (BASE_COLOR & 0xFF)) * 0.75F;
            //A
            _wallRGBA[i * 4 + 3] = 1F;
        }
        //Set base color for the text views and the line views
        (findViewById(R.id.MainLayout)).setBackgroundColor(_baseColors[0]);
        ((TextView)findViewById(R.id.SpotlightText)).setTextColor(_baseColors[1]);
        ((TextView)findViewById(R.id.HighScoreText)).setTextColor(_baseColors[1]);
        ((TextView)findViewById(R.id.ScoreText)).setTextColor(_baseColors[1]);
        (findViewById(R.id.LineA)).setBackgroundColor(_baseColors[1]);
        (findViewById(R.id.LineB)).setBackgroundColor(_baseColors[1]);
        (findViewById(R.id.LineC)).setBackgroundColor(_baseColors[1]);
        ((TextView)findViewById(R.id.StartText)).setTextColor(_baseColors[0]);
        ((TextView)findViewById(R.id.StartText)).setBackgroundColor(_baseColors[1]);
        ((TextView)findViewById(R.id.Settings)).setTextColor(_baseColors[0]);
        ((TextView)findViewById(R.id.Settings)).setBackgroundColor(_baseColors[1]);
        ((TextView)findViewById(R.id.HighScore)).setTextColor(_baseColors[1]);
        ((TextView)findViewById(R.id.CurrentScore)).setTextColor(_baseColors[1]);

        //Create Buffers
        try {
            //Background
            _background = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            // Four xyz vertices give a trapezoid from x = ±1 at y = -1 to x = ±1.625 at y = 6;
            // position(0) rewinds after put so reads start at the first vertex rather than past
            // the end.
            _background.put(new float[] {-1.625F, 6F, 0F, -1F, -1F, 0F, 1F, -1F, 0F, 1.625F, 6F, 0F}).position(0);

            //Shadow
            GameActivity.Ball._shadowTriangleFan = new float[291];
            // One fan per MAX_VERTICAL step, each 291 floats, that is 97 vertices of x, y, z; slot
            // 0 is the center vertex.
            GameActivity.Ball._ballTriangleFan = new float[GameActivity.MAX_VERTICAL][291];

            // Moves each center up to y = 3.5, with x and z left at 0, matching the 3.5 offset
            // added to every rim vertex below.
            for(int i = 0; i < GameActivity.MAX_VERTICAL; ++i)
                GameActivity.Ball._ballTriangleFan[i][1] = 3.5F;

            //Upgrade
            _upgradeTriangleFan = new float[291];

            //Ball
            float tan = (float) Math.tan(0.06544984877109528);
            // The angle is one 96th of a full turn (2π/96, 3.75°). Adding the perpendicular times
            // tan and then scaling by cos gives x·cos − y·sin and y·cos + x·sin, an exact
            // rotation, so every rim point keeps the fan's radius apart from float rounding.
            float cos = (float) Math.cos(0.06544984877109528);
            // Radius of fan 0; each later fan adds 0.0011374999, so fan i has about 0.1365 +
            // i·0.0011375, for example 0.13877 for fan 2.
            float radius = 0.13649999F;
            // Rotated in place across the inner loop; reset to (radius, 0) at the start of each
            // fan.
            float[] point = new float[]{0F, 0F};
            float[] direction = new float[]{0F, 0F};
            float[] ellipse;
            // Unseeded, so the ellipse widths change every time the menu is created.
            Random R = new Random();
            float random;
            // A menu created again builds its ellipses anew, so fan i and _ellipseRadius[i] match.
            _ellipsesTriangleFan.clear();
            // Zeroed because the max search below only raises these values.
            Arrays.fill(_ellipseRadius, 0F);
            // Every pass builds a ball fan; passes below MAX_LEVELS also build an ellipse, and
            // pass 0 also builds the upgrade.
            for(int i = 0; i < GameActivity.MAX_VERTICAL; ++i) {
                // A fresh array per pass, since the list keeps a reference to each one.
                ellipse = new float[291];
                // nextFloat is in [0, 1), so random lies in [1, 2) and each ellipse's x is
                // stretched by a factor 1 + random, between 2 and 3.
                random = R.nextFloat() + 1F;
                // The start point itself is never stored; the first rim vertex written is already
                // one 3.75° step away from it.
                point[0] = radius;
                point[1] = 0F;

                // Starts at 1 because slot 0 is the center vertex.
                for (int j = 1; j < GameActivity.GameRenderer.CIRCLE_VERTICES; ++j) {
                    // The perpendicular (−y, x) points in the direction of travel around the
                    // circle.
                    direction[0] = -point[1];
                    direction[1] = point[0];

                    // Step along the tangent; the cos scaling next pulls the point back onto the
                    // circle.
                    point[0] += direction[0] * tan;
                    point[1] += direction[1] * tan;

                    // Without this scaling the point would drift outward by 1/cos each step.
                    point[0] *= cos;
                    point[1] *= cos;

                    // z (index j·3+2) stays 0 from the array's creation.
                    GameActivity.Ball._ballTriangleFan[i][j * 3 + 0] = point[0];
                    // Raised by 3.5 to surround the center vertex set earlier.
                    GameActivity.Ball._ballTriangleFan[i][j * 3 + 1] = point[1] + 3.5F;

                    // Extra shapes are made only while i is a valid level index.
                    if (i < GameActivity.GameRenderer.MAX_LEVELS) {
                        //Upgrade
                        if (i == 0) {
                            // The upgrade is centered at the origin, not at y = 3.5, and is scaled
                            // from fan 0's radius.
                            _upgradeTriangleFan[j * 3 + 0] = point[0] * GameActivity.GameRenderer.UPGRADE_RADIUS_MULTIPLIER;
                            _upgradeTriangleFan[j * 3 + 1] = point[1] * GameActivity.GameRenderer.UPGRADE_RADIUS_MULTIPLIER;
                        }

                        //Ellipse, stretched horizontally by a random factor
                        ellipse[j * 3 + 0] = point[0] + point[0] * random;
                        // y is unchanged, so the ellipse's vertical half-height equals the fan
                        // radius.
                        ellipse[j * 3 + 1] = point[1];

                        // Tracks the widest |x|, which lands close to radius·(1 + random), for
                        // example about 0.34 for fan 0 with random 1.5.
                        if (Math.abs(ellipse[j * 3 + 0]) > _ellipseRadius[i]) //Radius
                            _ellipseRadius[i] = Math.abs(ellipse[j * 3 + 0]);
                    }
                }

                //Close the fan
                GameActivity.Ball._ballTriangleFan[i][288] = GameActivity.Ball._ballTriangleFan[i][3];
                // Slots 288–289 (vertex 96) repeat vertex 1 (slots 3–4), so the last triangle
                // closes the ring.
                GameActivity.Ball._ballTriangleFan[i][289] = GameActivity.Ball._ballTriangleFan[i][4];

                // Same level bound as inside the loop, so ellipses and upgrade close only when
                // they were built.
                if (i < GameActivity.GameRenderer.MAX_LEVELS) {
                    //Upgrade
                    if (i == 0) {
                        // Closes the upgrade ring the same way as the ball.
                        _upgradeTriangleFan[288] = _upgradeTriangleFan[3];
                        _upgradeTriangleFan[289] = _upgradeTriangleFan[4];
                    }

                    //Ellipse
                    ellipse[288] = ellipse[3]; //X
                    // After this the ellipse fan is complete, with its center left at (0, 0).
                    ellipse[289] = ellipse[4]; //Y
                    // Added in order, so list index i matches _ellipseRadius[i].
                    _ellipsesTriangleFan.add(ellipse);
                }

                //Update radius
                radius += 0.0011374999F;
            }
            //Used to draw the ball
            GameActivity.Ball._startTriangleFan = GameActivity.Ball._ballTriangleFan[0].clone();
            // clone gives separate arrays, so changes to the current fan leave the start shape
            // (fan 0) intact for the next reset.
            GameActivity.Ball._currentTriangleFan = GameActivity.Ball._startTriangleFan.clone();

            //Ball
            _shadow = ByteBuffer.allocateDirect(GameActivity.Ball._shadowTriangleFan.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            // Both buffers take 4 bytes per float of the 291-float fan arrays.
            _ball = ByteBuffer.allocateDirect(GameActivity.Ball._currentTriangleFan.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            // Starts out holding fan 0 and is rewound for reading.
            _ball.put(GameActivity.Ball._currentTriangleFan).position(0);

            //Right wall
            _walls[0] = ByteBuffer.allocateDirect(9 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            // Right wall: the triangle between x = 1 and the background's right edge, which widens
            // to 1.625 at y = 6.
            _walls[0].put(new float[]{1F, 6F, 0F, 1F, -1F, 0F, 1.625F, 6F, 0F}).position(0);
            //Left wall
            _walls[1] = ByteBuffer.allocateDirect(9 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            // Left wall mirrors the right one across x = 0.
            _walls[1].put(new float[]{-1F, -1F, 0F, -1F, 6F, 0F, -1.625F, 6F, 0F}).position(0);

            //Ambient Light color
            _ambientLightColor = ByteBuffer.allocateDirect(_ambientLightRGBA.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            // Four copies of the light RGBA, one per background vertex.
            _ambientLightColor.put(_ambientLightRGBA).position(0);

            //Background color
            _backgroundColor = ByteBuffer.allocateDirect(_backgroundRGBA.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            // Four copies of the base gray, about 0.627 in each channel.
            _backgroundColor.put(_backgroundRGBA).position(0);

            //Upgrade color
            float [] color = new float[388];
            // 388 floats give 97 RGBA entries, one per fan vertex; index 0 (the center) and every
            // 24th rim vertex get half the base gray (≈0.314) against ≈0.627 elsewhere, giving
            // darker spokes.
            for(int i = 0; i <= GameActivity.GameRenderer.CIRCLE_VERTICES; ++i) {
                //R
                color[i * 4 + 0] = (i % 24 == 0) ? ((1F / 255F * ((BASE_COLOR >> 16) & 0xFF)) * 0.5F) : _backgroundRGBA[0];
                //G
                color[i * 4 + 1] = (i % 24 == 0) ? ((1F / 255F * ((BASE_COLOR >> 8) & 0xFF)) * 0.5F) : _backgroundRGBA[1];
                //B
                color[i * 4 + 2] = (i % 24 == 0) ? ((1F / 255F * (BASE_COLOR & 0xFF)) * 0.5F) : _backgroundRGBA[2];
                //A
                color[i * 4 + 3] = 1F;
            }
            // Uploaded once; the upgrade colors do not depend on the spotlight choice.
            _upgradeColor = ByteBuffer.allocateDirect(color.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            _upgradeColor.put(color).position(0);

            //Ellipses color
            color = new float[388];
            // A uniform dark gray of 0.1 for every ellipse vertex.
            for(int i = 0; i <= GameActivity.GameRenderer.CIRCLE_VERTICES; ++i) {
                //R
                color[i * 4 + 0] = 0.1F;
                //G
                color[i * 4 + 1] = 0.1F;
                //B
                color[i * 4 + 2] = 0.1F;
                //A
                color[i * 4 + 3] = 1F;
            }
            // One buffer serves every ellipse, since all fans share the 97-vertex layout.
            _ellipseColor = ByteBuffer.allocateDirect(color.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            _ellipseColor.put(color).position(0);

            //Ball color
            color = new float[388];
            // Every ball vertex is opaque white.
            for(int i = 0; i <= GameActivity.GameRenderer.CIRCLE_VERTICES; ++i) {
                //R
                color[i * 4 + 0] = 1F;
                //G
                color[i * 4 + 1] = 1F;
                //B
                color[i * 4 + 2] = 1F;
                //A
                color[i * 4 + 3] = 1F;
            }
            // Sized like the other fan color buffers, 97 RGBA entries.
            _ballColor = ByteBuffer.allocateDirect(color.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            _ballColor.put(color).position(0);

            //Shadow color
            color = new float[388];
            // A uniform 0.25 gray for the shadow.
            for(int i = 0; i <= GameActivity.GameRenderer.CIRCLE_VERTICES; ++i) {
                //R
                color[i * 4 + 0] = 0.25F;
                //G
                color[i * 4 + 1] = 0.25F;
                //B
                color[i * 4 + 2] = 0.25F;
                //A
                color[i * 4 + 3] = 1F;
            }
            // Same 97-entry layout as the ball color.
            _shadowColor = ByteBuffer.allocateDirect(color.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            _shadowColor.put(color).position(0);

            //Walls color
            _wallColor = ByteBuffer.allocateDirect(_wallRGBA.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            // Three RGBA entries at 75% of the base gray, about 0.47 per channel, so walls read
            // darker than the background.
            _wallColor.put(_wallRGBA).position(0);
        }
        catch (Exception e)
        {
            (new AlertDialog.Builder(MainActivity.this)).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                // Closing the dialog finishes the menu, since the game cannot run without the
                // buffers.
                public void onClick(DialogInterface dialog, int id) {
                    // finish is called only when the button is tapped; until then the activity
                    // stays on screen behind the dialog.
                    MainActivity.this.finish(); //Close the program
                }
            }).setTitle(R.string.game_error).setMessage(R.string.game_error_message).setIcon(android.R.drawable.ic_dialog_alert).show();
        }

        // Both the accelerometer and the magnetic-field sensor must exist; if either is missing,
        // the same error dialog as a build failure is shown.
        if(((SensorManager) getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null ||
           ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null)
        {
            (new AlertDialog.Builder(MainActivity.this)).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                // Same close behavior as the buffer-failure dialog.
                public void onClick(DialogInterface dialog, int id) {
                    MainActivity.this.finish(); //Close the program
                }
            }).setTitle(R.string.game_error).setMessage(R.string.game_error_message).setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    /**
     * Runs each time the menu becomes visible, including after a game, so both scores are
     * refreshed; NumberFormat uses the default locale's grouping, for example 12345 becomes
     * "12,345" in US English.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        ((TextView)findViewById(R.id.HighScore)).setText(NumberFormat.getInstance().format(_highScore));
        ((TextView)findViewById(R.id.CurrentScore)).setText(NumberFormat.getInstance().format(_score));
    }

    /**
     * Handles the return from GameActivity; the high score is only saved here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        // 200 matches playMethod's request code; a cancelled game or any other request leaves the
        // scores untouched.
        if(resultCode == RESULT_OK && requestCode == 200) //Game
            if(_score > _highScore) { //Update the high score associated with this difficulty
                // Only a strictly higher score replaces it, so a tie writes nothing.
                _highScore = _score;
                ((TextView)findViewById(R.id.HighScore)).setText(NumberFormat.getInstance().format(_highScore));
                // Uses the same six-key scheme as onCreate, so the score lands under the current
                // difficulty and stop-ball pair; commit writes synchronously.
                MainActivity.this.getSharedPreferences(MainActivity.this.getString(R.string.app_name), MODE_PRIVATE).edit()
                        .putLong((_difficulty == Difficulty.EASY.ordinal())?((_stopBall == true)? "HighScoreEasyStopBall" : "HighScoreEasy")
                                                                                                 : ((_difficulty == Difficulty.MEDIUM.ordinal())? ((_stopBall == true)? "HighScoreMediumStopBall" : "HighScoreMedium")
                                                                                                                                                   : ((_stopBall == true)? "HighScoreHardStopBall" : "HighScoreHard")), _score).commit();
            }
    }

    /**
     * Resumes the banner's activity along with the menu.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Forwarded so the banner resumes any refresh it paused in onPause.
        _adView.resume();
    }

    /**
     * Pauses the banner whenever the menu leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Paired with resume in onResume.
        _adView.pause();
    }

    /**
     * Has no work beyond the superclass call.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Releases the banner along with the activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // After destroy the banner is not used again, since the activity is gone.
        _adView.destroy();
    }

    /**
     * Click handler taking the clicked view, which it does not use.
     */
    public void playMethod(View view)
    {
        // Zeroed so a score left from the previous round cannot be compared against the high score
        // again.
        _score = 0;
        Intent intent = new Intent(MainActivity.this, GameActivity.class);
        // Ball state is cleared before the game starts, so each game begins fresh.
        GameActivity.Ball.Clear();
        // Request code 200 is what onActivityResult checks for.
        startActivityForResult(intent, 200); //Play
    }

    /**
     * The lint suppression covers inflating with a null parent; the dialog supplies the parent
     * through setView. The dialog is shown first and its controls are set from the current values
     * afterwards, then the light bar is tinted directly, because setProgress fires the change
     * listener only when the progress actually changes.
     */
    @SuppressLint("InflateParams")
    public void settingMethod(final View view)
    {
        // Inflated without a root, so layout parameters come from the dialog once it is attached.
        final View layoutSettings = ((LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_settings, null);
        // Only a positive button is set, so dismissing the dialog any other way keeps the old
        // settings.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        ((SeekBar)layoutSettings.findViewById(R.id.LightOffsetBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Tints the bar with the color it points at; progress indexes SPOTLIGHT_COLORS, so the
            // bar's range must stay within 0..17; for example, progress 0 gives "#CCCC00", and SRC
            // mode replaces the drawable's own color.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((SeekBar)layoutSettings.findViewById(R.id.LightOffsetBar)).getProgressDrawable().setColorFilter(Color.parseColor(("#"
                        //R
                        + ("00" + Integer.toHexString((SPOTLIGHT_COLORS[progress] >> 16) & 0xFF)).toUpperCase(Locale.ENGLISH).substring(Integer.toHexString(((SPOTLIGHT_COLORS[progress] >> 16) & 0xFF)).length())
                        //G
                        + ("00" + Integer.toHexString((SPOTLIGHT_COLORS[progress] >> 8) & 0xFF)).toUpperCase(Locale.ENGLISH).substring(Integer.toHexString(((SPOTLIGHT_COLORS[progress] >> 8) & 0xFF)).length())
                        //B
                        + ("00" + Integer.toHexString(SPOTLIGHT_COLORS[progress] & 0xFF)).toUpperCase(Locale.ENGLISH).substring(Integer.toHexString(((SPOTLIGHT_COLORS[progress]) & 0xFF)).length())))
                        ,PorterDuff.Mode.SRC);
            }
            // Empty, but required by the listener interface.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Applies and saves every setting only on confirm, then reloads the high score for the new
        // combination and recolors the views.
        builder.setPositiveButton(R.string.update_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Read from the dialog, not from the menu layout.
                _stopBall = ((CheckBox) layoutSettings.findViewById(R.id.StopBall)).isChecked();
                // Each setting is committed on its own, so one write failing does not block the
                // others.
                MainActivity.this.getSharedPreferences(MainActivity.this.getString(R.string.app_name), MODE_PRIVATE).edit().putBoolean("StopBall", _stopBall).commit();

                //Easy
                if (((RadioButton) layoutSettings.findViewById(R.id.Easy)).isChecked())
                    _difficulty = Difficulty.EASY.ordinal();
                    //Medium
                else if (((RadioButton) layoutSettings.findViewById(R.id.Medium)).isChecked())
                    _difficulty = Difficulty.MEDIUM.ordinal();
                    //Hard
                else
                    _difficulty = Difficulty.HARD.ordinal();

                // Saved as an ordinal to match how onCreate reads it back.
                MainActivity.this.getSharedPreferences(MainActivity.this.getString(R.string.app_name), MODE_PRIVATE).edit().putInt("Difficulty", _difficulty).commit();

                //The bar is inverted: a higher progress means a lower value
                _sensitivity = ((SeekBar) layoutSettings.findViewById(R.id.SensitivityBar)).getMax() - ((SeekBar) layoutSettings.findViewById(R.id.SensitivityBar)).getProgress() + MIN_SENSITIVITY;
                // The sensitivity just computed flips the bar: with a max of 1000, progress 250
                // gives 1000 − 250 + 384 = 1134, and progress 1000 gives the floor of 384.
                MainActivity.this.getSharedPreferences(MainActivity.this.getString(R.string.app_name), MODE_PRIVATE).edit().putInt("Sensitivity", _sensitivity).commit();

                // The bar progress is used directly as the SPOTLIGHT_COLORS index.
                _colorOffset = ((SeekBar)layoutSettings.findViewById(R.id.LightOffsetBar)).getProgress();
                // Once the settings are saved, the high score is reloaded for the new combination
                // and the current score reset, since the old score was earned under the previous
                // settings.
                MainActivity.this.getSharedPreferences(MainActivity.this.getString(R.string.app_name), MODE_PRIVATE).edit().putInt("ColorOffset", _colorOffset).commit();

                //Load the high score associated with these settings
                _highScore = MainActivity.this.getSharedPreferences(MainActivity.this.getString(R.string.app_name), MODE_PRIVATE).getLong((_difficulty == Difficulty.EASY.ordinal())? ((_stopBall == true)? "HighScoreEasyStopBall" : "HighScoreEasy")
                                                                                                                                    : ((_difficulty == Difficulty.MEDIUM.ordinal())? ((_stopBall == true)? "HighScoreMediumStopBall" : "HighScoreMedium")
                                                                                                                                                                                   : ((_stopBall == true)? "HighScoreHardStopBall" : "HighScoreHard")), 0);
                //Update the score
                _score = 0;
                ((TextView)findViewById(R.id.HighScore)).setText(NumberFormat.getInstance().format(_highScore));
                ((TextView)findViewById(R.id.CurrentScore)).setText(NumberFormat.getInstance().format(_score));

                //Generate HEX colors for the text views, line views and background
                _baseColors[0] = Color.parseColor("#"
                        //R
                        + ("00" + Integer.toHexString((int) ((1F / 255F * ((BASE_COLOR >> 16) & 0xFF)) * (1F / 255F * ((SPOTLIGHT_COLORS[_colorOffset] >> 16) & 0xFF)) * 255F)).toUpperCase(Locale.ENGLISH)).substring(Integer.toHexString(((int) ((1F / 255F * ((BASE_COLOR >> 16) & 0xFF)) * (1F / 255F * ((SPOTLIGHT_COLORS[_colorOffset] >> 16) & 0xFF)) * 255F))).length())
                        //G
                        + ("00" + Integer.toHexString((int) ((1F / 255F * ((BASE_COLOR >> 8) & 0xFF)) * (1F / 255F * ((SPOTLIGHT_COLORS[_colorOffset] >> 8) & 0xFF)) * 255F)).toUpperCase(Locale.ENGLISH)).substring(Integer.toHexString(((int) ((1F / 255F * ((BASE_COLOR >> 8) & 0xFF)) * (1F / 255F * ((SPOTLIGHT_COLORS[_colorOffset] >> 8) & 0xFF)) * 255F))).length())
                        //B
                        + ("00" + Integer.toHexString((int) ((1F / 255F * (BASE_COLOR & 0xFF)) * (1F / 255F * (SPOTLIGHT_COLORS[_colorOffset] & 0xFF)) * 255F)).toUpperCase(Locale.ENGLISH)).substring(Integer.toHexString(((int) ((1F / 255F * (BASE_COLOR & 0xFF)) * (1F / 255F * (SPOTLIGHT_COLORS[_colorOffset] & 0xFF)) * 255F))).length()));
                // Only the colors that depend on _colorOffset are rebuilt; background and wall
                // colors come from BASE_COLOR alone and stay valid.
                _baseColors[1] = Color.parseColor("#"
                        + ("00" + Integer.toHexString((int) ((1F / 255F * ((BASE_COLOR >> 16) & 0xAA)) * (1F / 255F * ((SPOTLIGHT_COLORS[_colorOffset] >> 16) & 0xAA)) * 255F)).toUpperCase(Locale.ENGLISH)).substring(Integer.toHexString(((int) ((1F / 255F * ((BASE_COLOR >> 16) & 0xAA)) * (1F / 255F * ((SPOTLIGHT_COLORS[_colorOffset] >> 16) & 0xAA)) * 255F))).length())
                        + ("00" + Integer.toHexString((int) ((1F / 255F * ((BASE_COLOR >> 8) & 0xAA)) * (1F / 255F * ((SPOTLIGHT_COLORS[_colorOffset] >> 8) & 0xAA)) * 255F)).toUpperCase(Locale.ENGLISH)).substring(Integer.toHexString(((int) ((1F / 255F * ((BASE_COLOR >> 8) & 0xAA)) * (1F / 255F * ((SPOTLIGHT_COLORS[_colorOffset] >> 8) & 0xAA)) * 255F))).length())
                        + ("00" + Integer.toHexString((int) ((1F / 255F * (BASE_COLOR & 0xAA)) * (1F / 255F * (SPOTLIGHT_COLORS[_colorOffset] & 0xAA)) * 255F)).toUpperCase(Locale.ENGLISH)).substring(Integer.toHexString(((int) ((1F / 255F * (BASE_COLOR & 0xAA)) * (1F / 255F * (SPOTLIGHT_COLORS[_colorOffset] & 0xAA)) * 255F))).length()));

                //Generate light color
                for(int i = 0; i < 4; ++i) {
                    //R
                    _ambientLightRGBA[i * 4 + 0] = 1F / 255F * ((SPOTLIGHT_COLORS[_colorOffset] >> 16) & 0xCC);
                    //G
                    _ambientLightRGBA[i * 4 + 1] = 1F / 255F * ((SPOTLIGHT_COLORS[_colorOffset] >> 8) & 0xCC);
                    //B
                    _ambientLightRGBA[i * 4 + 2] = 1F / 255F * (SPOTLIGHT_COLORS[_colorOffset] & 0xCC);
                    //A
                    _ambientLightRGBA[i * 4 + 3] = 1F;
                }

                //Set base color for the text views and the line views
                (findViewById(R.id.MainLayout)).setBackgroundColor(_baseColors[0]);
                ((TextView)findViewById(R.id.SpotlightText)).setTextColor(_baseColors[1]);
                ((TextView)findViewById(R.id.HighScoreText)).setTextColor(_baseColors[1]);
                ((TextView)findViewById(R.id.ScoreText)).setTextColor(_baseColors[1]);
                (findViewById(R.id.LineA)).setBackgroundColor(_baseColors[1]);
                (findViewById(R.id.LineB)).setBackgroundColor(_baseColors[1]);
                (findViewById(R.id.LineC)).setBackgroundColor(_baseColors[1]);
                ((TextView)findViewById(R.id.StartText)).setTextColor(_baseColors[0]);
                ((TextView)findViewById(R.id.StartText)).setBackgroundColor(_baseColors[1]);
                ((TextView)findViewById(R.id.Settings)).setTextColor(_baseColors[0]);
                ((TextView)findViewById(R.id.Settings)).setBackgroundColor(_baseColors[1]);
                ((TextView)findViewById(R.id.HighScore)).setTextColor(_baseColors[1]);
                ((TextView)findViewById(R.id.CurrentScore)).setTextColor(_baseColors[1]);
            }
        }).setView(layoutSettings).show();
        ((CheckBox)layoutSettings.findViewById(R.id.StopBall)).setChecked(_stopBall);
        ((RadioButton) layoutSettings.findViewById(R.id.Easy)).setChecked(_difficulty == Difficulty.EASY.ordinal());
        ((RadioButton) layoutSettings.findViewById(R.id.Medium)).setChecked(_difficulty == Difficulty.MEDIUM.ordinal());
        ((RadioButton) layoutSettings.findViewById(R.id.Hard)).setChecked(_difficulty == Difficulty.HARD.ordinal());
        ((SeekBar)layoutSettings.findViewById(R.id.SensitivityBar)).setProgress(((SeekBar) layoutSettings.findViewById(R.id.SensitivityBar)).getMax() + MIN_SENSITIVITY - _sensitivity);
        ((SeekBar)layoutSettings.findViewById(R.id.LightOffsetBar)).setProgress(_colorOffset);
        ((SeekBar)layoutSettings.findViewById(R.id.LightOffsetBar)).getProgressDrawable().setColorFilter(Color.parseColor(("#"
                        //R
                        + ("00" + Integer.toHexString((SPOTLIGHT_COLORS[_colorOffset] >> 16) & 0xFF)).toUpperCase(Locale.ENGLISH).substring(Integer.toHexString(((SPOTLIGHT_COLORS[_colorOffset] >> 16) & 0xFF)).length())
                        //G
                        + ("00" + Integer.toHexString((SPOTLIGHT_COLORS[_colorOffset] >> 8) & 0xFF)).toUpperCase(Locale.ENGLISH).substring(Integer.toHexString(((SPOTLIGHT_COLORS[_colorOffset] >> 8) & 0xFF)).length())
                        //B
                        + ("00" + Integer.toHexString(SPOTLIGHT_COLORS[_colorOffset] & 0xFF)).toUpperCase(Locale.ENGLISH).substring(Integer.toHexString(((SPOTLIGHT_COLORS[_colorOffset]) & 0xFF)).length())))
                , PorterDuff.Mode.SRC);
    }

    /**
     * Exactly two pointers show and steer the spotlight preview; any other count while it is
     * visible hides it and saves its position.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A third finger or a lift to one finger ends the gesture through the else branch.
        if(event.getPointerCount() == 2) {

            // Paint is set only when the view turns visible; the "#A0" prefix makes the circle
            // translucent (alpha 160 of 255) in the ambient light's RGB.
            if((findViewById(R.id.SpotlightView)).getVisibility() == View.INVISIBLE) {
                ((SpotlightView)findViewById(R.id.SpotlightView))._paint.setColor(Color.parseColor(("#A0"                          //ARGB
                        //R
                        + (("00" + Integer.toHexString((int) (255F * _ambientLightRGBA[0]))).toUpperCase(Locale.ENGLISH)).substring(Integer.toHexString((int) (255F * _ambientLightRGBA[0])).length())
                        //G
                        + (("00" + Integer.toHexString((int) (255F * _ambientLightRGBA[1]))).toUpperCase(Locale.ENGLISH)).substring(Integer.toHexString((int) (255F * _ambientLightRGBA[1])).length())
                        //B
                        + (("00" + Integer.toHexString((int) (255F * _ambientLightRGBA[2]))).toUpperCase(Locale.ENGLISH)).substring(Integer.toHexString((int) (255F * _ambientLightRGBA[2])).length()))));
                (findViewById(R.id.SpotlightView)).setVisibility(View.VISIBLE);
            }

            (findViewById(R.id.SpotlightView)).onTouchEvent(event);
        }
        else if((findViewById(R.id.SpotlightView)).getVisibility() == View.VISIBLE) {

            (findViewById(R.id.SpotlightView)).setVisibility(View.INVISIBLE);
            // X is stored as a fraction of display width, so 540 on a 1080-wide display saves 0.5,
            // the default.
            MainActivity.this.getSharedPreferences(MainActivity.this.getString(R.string.app_name), MODE_PRIVATE).edit().putFloat("X", ((SpotlightView) findViewById(R.id.SpotlightView))._point[0] / _displaySize.x).commit();
            // Y is stored as a fraction of display height, for the same reason as X.
            MainActivity.this.getSharedPreferences(MainActivity.this.getString(R.string.app_name), MODE_PRIVATE).edit().putFloat("Y", ((SpotlightView) findViewById(R.id.SpotlightView))._point[1] / _displaySize.y).commit();
            // The radius is saved in pixels, unscaled, matching the 450 default in onCreate.
            MainActivity.this.getSharedPreferences(MainActivity.this.getString(R.string.app_name), MODE_PRIVATE).edit().putFloat("Radius", ((SpotlightView) findViewById(R.id.SpotlightView))._radius).commit();
        }

        // Always consumes the event, whatever the pointer count.
        return true;
    }

    /**
     * Draws a filled circle whose center and size follow two fingers; the activity sets its paint
     * color and hides or shows it.
     */
    public static class SpotlightView extends View
    {
        //Variables
        private Paint _paint = new Paint();
        /**
         * Half the distance between the two pointers, in pixels.
         */
        private float _radius;
        //The center of the spotlight in view coordinates
        private float [] _point = new float[] {0, 0};
        /**
         * The two-argument constructor lets the view be inflated from the layout.
         */
        public SpotlightView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            // Without this, a plain View may skip onDraw entirely and the circle would never
            // appear.
            setWillNotDraw(false);
            _paint.setAntiAlias(true);
            _paint.setStrokeWidth(5F);
            _paint.setStyle(Paint.Style.FILL);
        }
        /**
         * Reads pointers 0 and 1 unconditionally, so it must only get events with at least two
         * pointers, which MainActivity ensures by calling it only at a count of two.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // The center is the midpoint of the two touches, in the event's coordinates as given.
            _point[0] = (event.getX(0) + event.getX(1)) * 0.5F;
            _point[1] = (event.getY(0) + event.getY(1)) * 0.5F;

            // Pointers at (100, 200) and (400, 600) are 500 apart (dx 300, dy 400), giving radius
            // 250 around center (250, 400).
            _radius = (float)(Math.hypot(Math.abs(event.getY(0) - event.getY(1)), Math.abs(event.getX(0) - event.getX(1))) * 0.5);
            // Asks for a redraw so the circle follows the fingers.
            invalidate();
            return(true);
        }
        /**
         * Draws only the circle; the paint color comes from MainActivity.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            // Save and restore keep any canvas state changes from leaking past this draw.
            canvas.save();
            canvas.drawCircle(_point[0], _point[1], _radius, _paint);
            canvas.restore();
        }
    }
}
