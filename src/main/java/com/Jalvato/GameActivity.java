/*
 * Runs a tilt-and-jump ball game. Accelerometer and magnetic-field readings become a jump height
 * index and a sideways step. Both are packed into one shared 64-bit value, and the GL render
 * thread unpacks it each frame to move the ball between two walls while ellipses and pickup
 * circles scroll toward it. A background thread keeps a bounded queue of ready-made ellipse
 * buffers that the renderer pulls at an interval that shrinks as the level rises. Landing inside
 * an ellipse slides the ball into it over several frames and then finishes the activity with
 * RESULT_OK.
 */
package com.Jalvato;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Sensor listener and host of the GL view. Sensor callbacks write only the atomic _movement and
 * _upgradeNano statics that the renderer reads, plus the instance fields below, which the sensor
 * callback alone uses.
 */
public class GameActivity extends Activity implements SensorEventListener {
	
	/**
	 * Records which signal started the current jump: a pitch swing or a vertical acceleration
	 * swing. It also selects which signal the decline test watches.
	 */
	enum ENUM_VERTICAL_TYPE { PITCH, Z_AXIS };	
	/**
	 * Height indices are clamped to 0..511 because they index Ball._ballTriangleFan.
	 */
	static final int MAX_VERTICAL = 512;
	static final long VERTICAL_INCLINE_DELAY = 380000000L;	//incline wait: .38s
	static final long VERTICAL_DECLINE_DELAY = 125000000L;	//decline wait: .125s
	static final float VERTICAL_TIME_BASE = 0.75f;
	static final float VERTICAL_DECLINE_MULTIPLIER = 0.65f;
	static final float HORIZONTAL_VERTICAL_MULTIPLIER = 0.60f;
	static final float HORIZONTAL_TIME_DIVISOR = 600000f;
	static final float DISTANCE_TIME_DIVISOR = 17500000.000f;
	static final float DISTANCE_BASE = 0.05f;
	static final float ROLL_TOLERANCE_BASE = 3f;
	static final float PITCH_TOLERANCE_BASE = 16f;
	static final float Z_TOLERANCE_BASE = 2f;
	static final long ACCELEROMETER_SLEEP_DELAY = 256;
	static final float APEX = 0.75f;
	
	/**
	 * A System.nanoTime deadline; until it passes, jump steps use the boosted divisors. The
	 * renderer sets it 15 s ahead on a pickup and resets it to 0 when constructed.
	 */
	static AtomicLong _upgradeNano = new AtomicLong(0);
	/**
	 * High 32 bits hold the height index and low 32 bits the raw float bits of the horizontal
	 * step. A single atomic long keeps the two halves consistent between the sensor thread and the
	 * render thread.
	 */
	static AtomicLong _movement = new AtomicLong(0);
	
	private GLSurfaceView _glView;	
	private Thread _accelerometerThread, _ellipseProducer;
	private long _sensorChangedNano;
	private int _verticalIdx;	
	private float _horizontalStep;	
	/**
	 * Nanoseconds of elapsed time per unit of jump step, growing with sensitivity. With
	 * sensitivity 100 it is 17.5e6 * 0.7775 = 13,606,250.
	 */
	private float _verticalTimeDivisor = DISTANCE_TIME_DIVISOR * (VERTICAL_TIME_BASE + (MainActivity._sensitivity * 0.000275f));
	private float[] _accelerometer = new float[3];
	private float[] _magneticField = new float[3];
	private float[] _rotationMatrix = new float[9];
	private float[] _orientation = new float[3];
	/**
	 * The sample before the current one, used both for the reversal test and for the per-sample
	 * change in horizontalStrength.
	 */
	private float _lastPitch, _lastZ;
	/**
	 * In these pairs, index 0 is the newest reading and index 1 is a reference. For pitch and z,
	 * the reference marks where the current one-direction swing began.
	 */
	private float[] _roll = new float[2];
	private float[] _pitch = new float[2];
	private float[] _z = new float[2];
	private float[] _distance = new float[2];
	private float _horizontalMultiplier = 0.35f;
	/**
	 * New jumps may start only while this is true; it becomes false once a decline sample sees a
	 * nonzero height.
	 */
	private boolean _onGround = true;
	private long _lastVerticalInclineNano, _lastVerticalDeclineNano;
	private float _movementHorizontalUnit = 0.88f / MainActivity._sensitivity;
	/**
	 * The horizontal-step factor used within VERTICAL_DECLINE_DELAY of a decline stamp, scaled by
	 * sensitivity relative to its maximum.
	 */
	private float _horizontalDeclineMultiplier = (0.6f * ((float) MainActivity._sensitivity / MainActivity._maxSensitivity)); //extra only for the horizontal through this multiplier	
	/**
	 * Roll must change less than this between samples for a jump to start. If the maximum exceeds
	 * the sensitivity by 1000, it is 3 - 1.5 = 1.5 degrees.
	 */
	private float _rollTolerance = ROLL_TOLERANCE_BASE - (0.0015f * (MainActivity._maxSensitivity - MainActivity._sensitivity));
	private float _pitchToleranceIncline = PITCH_TOLERANCE_BASE + (0.004f * MainActivity._sensitivity);
	/**
	 * Decline thresholds are 1.5 times the incline ones, so a reversal must be larger to count as
	 * a fall.
	 */
	private float _pitchToleranceDecline = _pitchToleranceIncline * 1.5f;
	private float _zToleranceIncline = Z_TOLERANCE_BASE + (0.004f * MainActivity._sensitivity);
	private float _zToleranceDecline = _zToleranceIncline * 1.5f;
	private ENUM_VERTICAL_TYPE _verticalType;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // GameRenderer's constructor resets the shared atomics and starts the ellipse producer
	    // thread, so each new activity starts a fresh round.
	    super.onCreate(savedInstanceState);
	    
	    _glView = new GLSurfaceView(this);
	    // GLSurfaceView requires the client version to be set before setRenderer.
	    _glView.setEGLContextClientVersion(2);
	    _glView.setRenderer(new GameRenderer());
	    
	    setContentView(_glView);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Keeps the display awake only between onStart and onStop.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onResume() {
		// The accelerometer is registered on a thread after a 256 ms sleep, while the magnetic
		// sensor is registered at once. The magnetic listener therefore goes in first, and the
		// fastest-rate accelerometer events are the ones that drive each game step.
		super.onResume();		
		// The first sample after each resume starts afresh, so no step spans the pause.
		_sensorChangedNano = 0;
		(_accelerometerThread = new Thread(){
			public void run(){
				try { sleep(ACCELEROMETER_SLEEP_DELAY); } catch (InterruptedException e) { return; }
				((SensorManager)getSystemService(SENSOR_SERVICE)).registerListener
				(GameActivity.this, ((SensorManager)getSystemService(SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
			}
		}).start();
		((SensorManager)getSystemService(SENSOR_SERVICE)).registerListener
		(GameActivity.this, ((SensorManager)getSystemService(SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
		_glView.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// unregisterListener(this) removes both sensor registrations at once.
		_glView.onPause();
		// A registration still waiting on its delay is cancelled, or has run, before the
		// unregistration.
		_accelerometerThread.interrupt();
		try { _accelerometerThread.join(); } catch (InterruptedException e) {}
        ((SensorManager)getSystemService(SENSOR_SERVICE)).unregisterListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the ellipse producer, which would otherwise wait on the full queue for good.
		_ellipseProducer.interrupt();
	}

	/**
	 * The view argument is unused. The renderer calls this from the GL thread with _glView once
	 * the game-over animation ends.
	 */
	public void resultMethod(View view){
	    setResult(RESULT_OK, new Intent());
	    finish();
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Magnetic events only refresh the stored field; all game logic runs on accelerometer
		// events.
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			_magneticField = event.values.clone();
		else {
			// Uses System.nanoTime rather than the event timestamp, so times share a clock with
			// the renderer and _upgradeNano.
			long uptimeNano = System.nanoTime();

			_accelerometer = event.values.clone();
	        // When getRotationMatrix fails, the whole step is skipped and _sensorChangedNano is
	        // not advanced, so the next elapsed time covers the gap.
	        if(SensorManager.getRotationMatrix(_rotationMatrix, null, _accelerometer, _magneticField)) {		    
		        SensorManager.getOrientation(_rotationMatrix, _orientation);
		        
		        // On the first valid sample after each resume, both halves of each pair are seeded
		        // equal and elapsed time is zero, so that pass produces zero-sized steps.
		        if (_sensorChangedNano == 0) { //first run 
		        	_sensorChangedNano = uptimeNano;
		        	_verticalIdx = 0;
		        	_horizontalStep = 0;
		        	_pitch[0] = _pitch[1] = (float)Math.toDegrees(_orientation[1]);
		        	// z is vertical acceleration with standard gravity removed.
		        	_z[0] = _z[1] = (_accelerometer[2] - SensorManager.GRAVITY_EARTH);
		            _roll[0] = _roll[1] = (float)Math.toDegrees(_orientation[2]);
		        }

		        //keep the older reference value while the readings move steadily in one direction
		        _lastPitch = _pitch[0];
				_pitch[0] = (float)Math.toDegrees(_orientation[1]);
		        _lastZ = _z[0];
				_z[0] = (_accelerometer[2] - SensorManager.GRAVITY_EARTH);		
				// The reference moves to the previous sample only when the direction reverses. For
				// pitch readings 10, 8, 5 it stays at 10 (swing -5); a following 7 reverses at 5,
				// so the reference becomes 5.
				if (!((_pitch[0] >= _lastPitch && _lastPitch >= _pitch[1]) || (_pitch[0] <= _lastPitch && _lastPitch <= _pitch[1])))
					_pitch[1] = _lastPitch;        
				if (!((_z[0] >= _lastZ && _lastZ >= _z[1]) || (_z[0] <= _lastZ && _lastZ <= _z[1])))
					_z[1] = _lastZ;
							
				// Roll has no direction tracking; its reference is simply the previous sample.
				_roll[1] = _roll[0];
		        _roll[0] = (float)Math.toDegrees(_orientation[2]);
	        	
		        //incline
	        	if (	(	(_verticalIdx == 0 && Math.abs(_roll[0] - _roll[1]) < _rollTolerance && (
	        								(_pitch[0] - _pitch[1] < -(Math.abs(_roll[0] - _roll[1]) + _pitchToleranceIncline)) || 
	        								(_z[0] - _z[1] > _zToleranceIncline)
	        								)
	        							) ||
	        			
	        			(_verticalIdx > 0 && (_pitch[0] < _lastPitch)) ||
			    		(_verticalIdx > 0 && (_z[0] > _lastZ))
	        		) && uptimeNano - _lastVerticalDeclineNano > VERTICAL_DECLINE_DELAY && _onGround
	        	)	        				        	
	        	{
	        		//prioritize the motion
	        		_verticalType = (Math.abs(_pitch[0] - _pitch[1]) > ((_z[0] - _z[1]) * ((Math.abs(_roll[0] - _roll[1]) + _pitchToleranceIncline) / _zToleranceIncline))) ? ENUM_VERTICAL_TYPE.PITCH : ENUM_VERTICAL_TYPE.Z_AXIS;
	        		
	        		// A jump starts when the current height is 0, roll changed less than
	        		// _rollTolerance, and either pitch fell by more than the roll change plus the
	        		// incline tolerance or z rose by more than its tolerance. While rising, any
	        		// further pitch drop or z rise keeps climbing. It also needs 125 ms since the
	        		// last decline stamp and _onGround true. Distance is the pitch swing in
	        		// degrees, or the z swing rescaled into pitch-tolerance units; whichever is
	        		// larger picks the type.
	        		_distance[0] =
	        		_distance[1] =
	        				_verticalType == ENUM_VERTICAL_TYPE.PITCH ? (Math.abs(_pitch[0] - _pitch[1])) : ((_z[0] - _z[1]) * ((Math.abs(_roll[0] - _roll[1]) + _pitchToleranceIncline) / _zToleranceIncline));
	        		// Marks the last climbing sample; a drop to the ground is allowed only 380 ms
	        		// after it.
	        		_lastVerticalInclineNano = uptimeNano;
	        		// Step = ceil(fourth root of distance * elapsed / divisor). With distance 16,
	        		// 16 ms elapsed and a divisor of 13.6e6, that is 2 * 1.176 = 2.35, so the
	        		// height rises by 3. Before the pickup deadline passes, the divisor is halved,
	        		// doubling the step.
	        		_verticalIdx += (int)Math.ceil(Math.sqrt(Math.sqrt(_distance[0])) * ((uptimeNano - _sensorChangedNano) / (uptimeNano >= GameActivity._upgradeNano.get() ? _verticalTimeDivisor : (_verticalTimeDivisor * 0.5f))));
	        		// Keeps the height a valid index into Ball._ballTriangleFan.
	        		if (_verticalIdx > MAX_VERTICAL - 1)
	        			_verticalIdx = MAX_VERTICAL - 1;
	        	}
	        	else
	        	{
	        		//decline
	        		if (_verticalType == ENUM_VERTICAL_TYPE.PITCH && ( _pitch[0] - _pitch[1] > _pitchToleranceDecline) ||
	        			_verticalType == ENUM_VERTICAL_TYPE.Z_AXIS && ( _z[0] - _z[1] < -_zToleranceDecline))
	        				_lastVerticalDeclineNano = uptimeNano;
	        		
        	        // The test just above stamps a decline when the jump's own signal reverses
        	        // past the decline tolerance (&& binds tighter than ||). If that stamp is this
        	        // sample and the last climb was over 380 ms ago, the height drops straight to
        	        // 0.
        	        if (_verticalIdx > 0 && uptimeNano - _lastVerticalInclineNano > VERTICAL_INCLINE_DELAY &&	( _lastVerticalDeclineNano == uptimeNano))
        			{
	        			_verticalIdx = 0;
        			}
        	        else if (_verticalIdx > 0) {
        	        	// Above APEX the ball keeps rising while _distance[0] decays. At or below
        	        	// it, the ball falls while _distance[1] grows.
        	        	if (_distance[0] > APEX)
        	        	{
        	        		//d ~ sqrt(sqrt(distance));
        	        		float move = ((float)Math.sqrt(Math.sqrt(_distance[0]))) * ((uptimeNano - _sensorChangedNano) / (uptimeNano >= GameActivity._upgradeNano.get() ? _verticalTimeDivisor : (_verticalTimeDivisor * 0.5f)));
        		        	// Decay rate is 0.05 plus 0.05 times the rounding-up share of move,
        		        	// scaled by elapsed over 17.5 ms. For move 2.4 the share is 0.6/2.4 =
        		        	// 0.25, so 17.5 ms multiplies distance by 1 - 0.0625.
        		        	_distance[0] *= 1.0 - (DISTANCE_BASE + DISTANCE_BASE * ((Math.ceil(move) - move) / move)) * ((uptimeNano - _sensorChangedNano) / DISTANCE_TIME_DIVISOR);
        		        	
        	        		// Keeps the fall distance equal to the rising one, so the descent
        	        		// starts from the value reached at APEX.
        	        		_distance[1] = _distance[0];
        					_verticalIdx += (int)Math.ceil(move);
        	        		if (_verticalIdx > MAX_VERTICAL - 1)
        	        			_verticalIdx = MAX_VERTICAL - 1;
        	        	}
        	        	else
        	        	{        	        			
	        				// The fall step is 0.65 times the rising formula. Before the pickup
	        				// deadline passes, the divisor is multiplied by 50, making the descent
	        				// 50 times slower.
	        				float move = VERTICAL_DECLINE_MULTIPLIER * ((float)Math.sqrt(Math.sqrt(_distance[1]))) * ((uptimeNano - _sensorChangedNano) / (uptimeNano >= GameActivity._upgradeNano.get() ? _verticalTimeDivisor : (_verticalTimeDivisor * 50.0f)));
	        		        // Growing _distance[1] makes each later fall step larger.
	        		        _distance[1] *= 1.0 + (DISTANCE_BASE + DISTANCE_BASE * ((Math.ceil(move) - move) / move)) * ((uptimeNano - _sensorChangedNano) / DISTANCE_TIME_DIVISOR);
	        				_verticalIdx -= (int)Math.ceil(move);
	                		// Rounding up can overshoot the ground, so the height is clamped at 0.
	                		if (_verticalIdx < 0)
	                			_verticalIdx = 0;	                		
        	        	}

        	        }
        	        // _onGround is true only once the height is back to 0, which blocks a new jump
        	        // mid-air.
        	        _onGround = (_verticalIdx == 0);
	        	}        		
				
				// Signed square root of roll in degrees: -16 becomes -4, damping large tilts.
				float roll = _roll[0] < 0 ? -(float)Math.sqrt(Math.abs(_roll[0])) : (float)Math.sqrt(Math.abs(_roll[0]));			
		        // Damps sideways motion when the jump signal moved sharply this sample. If the
		        // change exceeds the base tolerance * 0.35 (5.6 degrees of pitch, 0.7 of z), the
		        // factor is threshold/change, so an 11.2-degree change halves the step. Before any
		        // jump the type is null, so the z branch applies.
		        float horizontalStrength = (
	            	    _verticalType == ENUM_VERTICAL_TYPE.PITCH ?
	            	    		(Math.abs(_pitch[0] - _lastPitch) > PITCH_TOLERANCE_BASE * _horizontalMultiplier ?
	            	    		PITCH_TOLERANCE_BASE * _horizontalMultiplier / Math.abs(_pitch[0] - _lastPitch) :
	            	    		1) :
	        	    		(Math.abs(_z[0] - _lastZ) > Z_TOLERANCE_BASE * _horizontalMultiplier ?
	        	    		Z_TOLERANCE_BASE * _horizontalMultiplier / Math.abs(_z[0] - _lastZ) :
	        	    		1)
	        	    ) * roll;
				// Step = (0.88 / sensitivity) * elapsed / 600000 * horizontalStrength, times 0.6 while
				// airborne. It is times the decline multiplier within 125 ms of a decline stamp,
				// and unscaled otherwise.
				_horizontalStep =
						(
							(_verticalIdx > 0) ? (_movementHorizontalUnit * ((uptimeNano - _sensorChangedNano) / HORIZONTAL_TIME_DIVISOR)) * HORIZONTAL_VERTICAL_MULTIPLIER :
							(uptimeNano - _lastVerticalDeclineNano < VERTICAL_DECLINE_DELAY ? (_movementHorizontalUnit * ((uptimeNano - _sensorChangedNano) / HORIZONTAL_TIME_DIVISOR)) * _horizontalDeclineMultiplier :
								_movementHorizontalUnit * ((uptimeNano - _sensorChangedNano) / HORIZONTAL_TIME_DIVISOR))
		        		) * horizontalStrength;

		        // Masking the float bits to 32 bits stops a negative step from sign-extending into
		        // the height half.
		        _movement.set((long)_verticalIdx << 32 | (Float.floatToIntBits(_horizontalStep) & 0xFFFFFFFFL));

				// Every step is scaled by the time since the previous processed sample, so this
				// must run after them.
				_sensorChangedNano = uptimeNano;	        
			}
		}
	}

	/**
	 * Static ball geometry mutated only from the render thread. Each fan holds a centre vertex and
	 * then CIRCLE_VERTICES rim vertices, three floats each; _ballTriangleFan[k] is the shape for
	 * height index k.
	 */
	public static class Ball {		
		static final float BALL_OFFSET_MULTIPLIER = 0.001625f;
		static final float BALL_OFFSET_DIVISOR = 450.56f;
		
		/**
		 * Snapshot of the ball taken as it leaves the ground; it follows sideways motion while
		 * airborne.
		 */
		static float[] _shadowTriangleFan;
		static float[] _currentTriangleFan;
		static float[][] _ballTriangleFan;
		/**
		 * Per-frame slide applied during the game-over animation.
		 */
		static float[] _endOffset = new float[] {0f,0f}; //X, Y
		static float[] _startTriangleFan;
		/**
		 * Horizontal steps at or below this magnitude are ignored.
		 */
		static float _horizontalSensitivity;
		static final float HORIZONTAL_SENSITIVITY_MULTIPLIER = 17.5f;
		static int _verticalIdx;
		static boolean _onGround;
			
		/**
		 * Returns false without moving anything once the x distance from centre to first rim
		 * vertex is below the height-1 minus height-0 offset. Otherwise it reverses one upward
		 * height step on every vertex, adds _endOffset, and returns true.
		 */
		static boolean GameOver() {
			if (_ballTriangleFan[1][3] - _ballTriangleFan[0][3] >
				_currentTriangleFan[3] - _currentTriangleFan[0])
				return false;
			
			for (int i = 0; i <= GameRenderer.CIRCLE_VERTICES; i++) {
				_currentTriangleFan[i * 3] += _endOffset[0] - (_ballTriangleFan[1][i * 3] - _ballTriangleFan[0][i * 3]);
				_currentTriangleFan[i * 3 + 1] += _endOffset[1] - (_ballTriangleFan[1][i * 3 + 1] - _ballTriangleFan[0][i * 3 + 1]);
			}
			return true;
		}
			
		static void SetHorizontal(float value) {
			// Written as a negated comparison, so a NaN step is also ignored.
			if (!(Math.abs(value) > _horizontalSensitivity)) return;
			
			for (int i = 0; i <= GameRenderer.CIRCLE_VERTICES; i++) {
				_currentTriangleFan[i * 3] += value;
				// The shadow moves only while airborne, when it is drawn.
				if (!_onGround)
					_shadowTriangleFan[i * 3] += value;
			}
		}

		/**
		 * Moves the ball from height _verticalIdx to value. Rim vertices take the difference
		 * between the two precomputed fans, and every vertex adds ballOffset. That offset lifts y
		 * by 0.001625 per index and drifts x in proportion to current height and to minus the
		 * centre x.
		 */
		static void SetVertical(int value) {
			_onGround = (value == 0);
			float[] ballOffset = new float[] {
					_verticalIdx * BALL_OFFSET_MULTIPLIER * (-_currentTriangleFan[0] / BALL_OFFSET_DIVISOR),
					(value - _verticalIdx) * BALL_OFFSET_MULTIPLIER
					};

			// The snapshot comes before the ball moves, so the shadow keeps the ground position.
			if (_verticalIdx == 0)
				_shadowTriangleFan = _currentTriangleFan.clone();
			
			_currentTriangleFan[0] += ballOffset[0];
			_currentTriangleFan[1] -= ballOffset[1];
			
			// Starts at 1 because the centre vertex was moved above by ballOffset alone.
			for (int i = 1; i <= GameRenderer.CIRCLE_VERTICES; i++) {
				_currentTriangleFan[i * 3] += _ballTriangleFan[value][i * 3] - _ballTriangleFan[_verticalIdx][i * 3] + ballOffset[0];
				_currentTriangleFan[i * 3 + 1] += _ballTriangleFan[value][i * 3 + 1] - _ballTriangleFan[_verticalIdx][i * 3 + 1] - ballOffset[1];
			}
			
			if (!_onGround) {
				// The shadow shifts by 0.001 per index of height change.
				float move = (value - _verticalIdx) * 0.001f;
				for (int i = 0; i <= GameRenderer.CIRCLE_VERTICES; i++) {
					_shadowTriangleFan[i * 3 + 1] += move;
				}
			}
			_verticalIdx = value;
		}
		
		static float[] GetBall() {
			// Returns a copy, so callers writing it into a buffer never alias the live fan.
			return _currentTriangleFan.clone();
		}
		
		static float GetHorizontalLocation() {
			// While airborne the ball's x drifts with height, so wall checks use the shadow's
			// ground-level x.
			return _onGround ? _currentTriangleFan[0] : _shadowTriangleFan[0];
		}
		
		static float[] GetShadow() {
			return _shadowTriangleFan.clone();
		}
		
		static void Clear() {
			_verticalIdx = 0;
			_currentTriangleFan = _startTriangleFan.clone();
			// Threshold is inversely proportional to sensitivity: 17.5 / 100 = 0.175 at
			// sensitivity 100.
			_horizontalSensitivity = HORIZONTAL_SENSITIVITY_MULTIPLIER / MainActivity._sensitivity;
			_onGround = true;	
		}
	}
	
	/**
	 * One scrolling ellipse: its vertex buffer, vertical half-size _radius, horizontal half-size
	 * _ellipseRadius and a flag so it scores once.
	 */
	public class EllipsesQueue {
		private boolean _start;
		public boolean _score;
		public FloatBuffer _ellipse;
		public float _radius;
		public float _ellipseRadius;
		
		public EllipsesQueue(FloatBuffer ellipse, float radius, float ellipseRadius) {
			_start = false;
			_score = false;
			_ellipse = ellipse;
			_radius = radius;
			_ellipseRadius = ellipseRadius;
		}
		
		/**
		 * The first call only arms it, so a newly added ellipse is drawn once at its spawn
		 * position; later calls add value to every y.
		 */
		public void Set(float value) {
			if (_start)
				for (int i = 0; i <= GameRenderer.CIRCLE_VERTICES; i++)
				{
					_ellipse.put(i * 3 + 1, _ellipse.get(i * 3 + 1) + value);
				}
			else
				_start = true;
		}
		
		public boolean Visible() {
			// It stays visible until its lower edge (centre y minus radius) reaches 5.0, after
			// which the renderer drops it.
			return _ellipse.get(1) - _radius < 5.0f;
		}

		public boolean Active(float value) {
			// True while the ellipse's vertical span covers value.
			return _ellipse.get(1) + _radius >= value &&
					_ellipse.get(1) - _radius <= value;
		}
	}

	/**
	 * A pickup circle placed beside a newly spawned ellipse.
	 */
	public class UpgradesQueue {
		static final float OVERLAP_SPACE = 0.05f;
		private boolean _start;
		public FloatBuffer _upgrade;
		public float _radius;
		
		public UpgradesQueue(EllipsesQueue ellipse) {
			_start = false;
			Random R = new Random();
			float[] vertex;
			float X, Y;
				// 96 * 12 + 12 bytes, which is 97 vertices of three floats.
				_upgrade = ByteBuffer.allocateDirect(GameRenderer.CIRCLE_VERTICES*4*3+12).order(ByteOrder.nativeOrder()).asFloatBuffer();
				_radius = GameRenderer.BALL_RADIUS * GameRenderer.UPGRADE_RADIUS_MULTIPLIER;
				do {
					// nextFloat is in [0, 1), so the remainder gives x in [0, 0.88); an even draw
					// from [0, 96) negates it about half the time.
					X = R.nextFloat() % GameRenderer.WALL_LINE;
					if (R.nextInt(GameRenderer.CIRCLE_VERTICES) % 2 == 0)
						X = -X;
					
					// y is kept within the ellipse's vertical half-size minus the pickup's radius,
					// again with a random sign.
					Y = R.nextFloat() % (ellipse._radius - _radius);
					if (R.nextInt(GameRenderer.CIRCLE_VERTICES) % 2 == 0)
						Y = -Y;
				} while (Math.sqrt(((X - ellipse._ellipse.get(0)) * (X - ellipse._ellipse.get(0))) + ((Y - ellipse._ellipse.get(1)) * (Y - ellipse._ellipse.get(1))))
					< _radius + ellipse._ellipseRadius + OVERLAP_SPACE);
				
				vertex = MainActivity._upgradeTriangleFan.clone();
				for (int i = 0; i <= GameRenderer.CIRCLE_VERTICES; i++) {
					vertex[i * 3] += X;
					vertex[i * 3 + 1] += Y;
				}
				// Rewinds after the bulk put so reads start at the first vertex.
				_upgrade.put(vertex).position(0);
		}
		
		/**
		 * Same arming rule as EllipsesQueue.Set.
		 */
		public void Set(float value) {
			if (_start)
				for (int i = 0; i <= GameRenderer.CIRCLE_VERTICES; i++)
				{
					_upgrade.put(i * 3 + 1, _upgrade.get(i * 3 + 1) + value);
				}
			else
				_start = true;
		}
		
		public boolean Visible() {
			return _upgrade.get(1) - _radius < 5.0f;
		}
		
		public boolean Active(float value) {
			return _upgrade.get(1) + _radius >= value &&
					_upgrade.get(1) - _radius <= value;
		}
	}
	
	/**
	 * Runs on the GL thread. Each frame it spawns, scrolls, collides and draws, reading sensor
	 * output only through _movement.
	 */
	class GameRenderer implements GLSurfaceView.Renderer {
		/**
		 * Rim vertex count; every fan has CIRCLE_VERTICES + 1 vertices with the centre first.
		 */
		static final int CIRCLE_VERTICES = 96;
		static final float UP_X = 0.0f, UP_Y = 1.0f, UP_Z = 0.0f;
		static final float EYE_X = 0.0f, EYE_Y = 2.0f, EYE_Z = 2.0f;
		static final float LOOK_X = 0.0f, LOOK_Y = 3.25f, LOOK_Z = -4.5f;
		static final float BOTTOM = -1.0f, TOP = 1.0f, NEAR = 1.0f, FAR = 6.0f;
		/**
		 * The ball's ground-level x is kept within this distance of 0.
		 */
		static final float WALL_LINE = 0.88f;
		static final float BALL_LINE = 0.70f;
		/**
		 * The y at which ellipses and pickups are tested against the ball and scored.
		 */
		static final float ELLIPSE_LINE = 3.50f;
		static final float ELLIPSE_RADIUS = 0.13650f;
		static final float ELLIPSE_RADIUS_INCREMENT = 0.0011375f;
		static final float ELLIPSE_VARIANCE = 1.25f;
		static final float BALL_RADIUS =  0.12000f;
		static final float BALL_RADIUS_INCREMENT = 0.0010000f;
		static final float UPGRADE_RADIUS_MULTIPLIER = 0.65f;
		static final int MAX_LEVELS = 128;
		static final int LEVEL_INCREMENT = 6;
		static final int GAME_OVER_DIVISOR = 128;
		static final int ELLIPSE_QUEUE_DEPTH = 128;
		static final long SCREEN_FRAME_DECREMENT = 192;
		static final long ELLIPSE_MOD_DECREMENT = 72000000;
		static final float DIFFICULTY_MULTIPLIER = 0.75f;
		static final long SCREEN_FRAME_MAX = 2800;
		static final long ELLIPSE_CREATION_MAX = 400000000;
		static final float UPGRADE_TIME_NANO = 15000000000f;	
		
		/**
		 * A pickup spawns when score + 1 is a multiple of this: 12 at difficulty 1.
		 */
		private int _upgradeIncrement = (MainActivity._difficulty + 1) * 6;
		/**
		 * Ellipse spawns per level-up: 5 at difficulty 1.
		 */
		private int _levelIncrement = LEVEL_INCREMENT - MainActivity._difficulty;
		private long _screenFrameDecrement = (long) (SCREEN_FRAME_DECREMENT + (MainActivity._difficulty * DIFFICULTY_MULTIPLIER));
		private long _ellipseModDecrement = (long) (ELLIPSE_MOD_DECREMENT + (MainActivity._difficulty * DIFFICULTY_MULTIPLIER));
		private boolean _gameOver = false;
		private ArrayList<EllipsesQueue> _ellipses = new ArrayList<EllipsesQueue>();
		private ArrayList<UpgradesQueue> _upgrades = new ArrayList<UpgradesQueue>();
		/**
		 * Up to 128 prebuilt ellipses; the producer blocks on put when it is full.
		 */
		private ArrayBlockingQueue<EllipsesQueue> _ellipsesQueue = new ArrayBlockingQueue<EllipsesQueue>(ELLIPSE_QUEUE_DEPTH);
		/**
		 * Nanoseconds between spawns, starting at 1.2 s and shrinking to a floor.
		 */
		private long _ellipseCreationMod = 1200000000L;
		/**
		 * Milliseconds for an object to scroll 5 units. The frame step is 5 * frameMs / this, so a
		 * 16 ms frame at 4200 moves 0.019.
		 */
		private long _screenFrameTime = 4200L;
		private long _ellipseCreationTime = 0;
		private long _lastUptimeNano = 0; //To get deltas to account for frame drops
		private float[] _viewMatrix = new float[16];
		private float[] _projectionMatrix = new float[16];
		private float[] _modelMatrix = new float[16];
		private float[] _mvpMatrix = new float[16];
		private int _programHandle = 0;
		private int _matrixHandle = 0;
		private int _colorHandle = 0;
		private int _locationHandle = 0;
		private int _levelCounter = 0;
		/**
		 * Atomic because the producer thread reads it.
		 */
		private AtomicInteger _level = new AtomicInteger(1);
		
		public GameRenderer() {
			_movement.set(0);
			_upgradeNano.set(0);
			
			//keeps the ellipse queue filled in the background
			(_ellipseProducer = new Thread() {
				public void run() {
					while (true)
						try {
							Random R = new Random();
							FloatBuffer ellipseBuffer;								
							float[] vertex;
							
							ellipseBuffer = ByteBuffer.allocateDirect(4*(CIRCLE_VERTICES+1)*3).order(ByteOrder.nativeOrder()).asFloatBuffer();
							// Picks a template uniformly from levels 0 .. current level - 1.
							int level = R.nextInt(_level.get());
							vertex = MainActivity._ellipsesTriangleFan.get(level).clone();
							// Keeps the centre within 1 minus 1.25 radii of 0, with a random sign.
							float X = R.nextFloat() % (1.0f - (((level - 1.0f) * GameRenderer.ELLIPSE_RADIUS_INCREMENT + GameRenderer.ELLIPSE_RADIUS) * GameRenderer.ELLIPSE_VARIANCE)); 
							if (R.nextInt(CIRCLE_VERTICES) % 2 == 0)
								X = -X;
							
							for (int i = 0; i <= CIRCLE_VERTICES; i++)
								vertex[i * 3] += X;
							
							ellipseBuffer.put(vertex).position(0);					
							// The vertical radius repeats the formula above; the horizontal one
							// comes from the per-level table.
							_ellipsesQueue.put(new EllipsesQueue(ellipseBuffer, (((level - 1.0f) * ELLIPSE_RADIUS_INCREMENT)) + ELLIPSE_RADIUS, MainActivity._ellipseRadius[level]));
						} catch (InterruptedException e) { return; }
				}
			}).start();

		}
		
		@Override
		public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		    int VertexShader;
		    int FragmentShader;
		    
		    // Fans must wind counter-clockwise, since back faces are culled.
		    GLES20.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GLES20.GL_NICEST);
		    GLES20.glHint(GL10.GL_LINE_SMOOTH_HINT, GLES20.GL_NICEST);
		    GLES20.glHint(GL10.GL_POINT_SMOOTH_HINT, GLES20.GL_NICEST);
		    
		    GLES20.glDisable(GLES20.GL_DITHER);		    
		    GLES20.glFrontFace(GLES20.GL_CCW);
		    
		    GLES20.glEnable(GLES20.GL_CULL_FACE);
		    GLES20.glCullFace(GLES20.GL_BACK);
		    
			GLES20.glEnable(GLES20.GL_BLEND);
		    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		    Matrix.setLookAtM(_viewMatrix, 0, EYE_X, EYE_Y, EYE_Z, LOOK_X, LOOK_Y, LOOK_Z, UP_X, UP_Y, UP_Z);
		    
		    VertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
		    GLES20.glShaderSource(VertexShader,
	                 "uniform mat4 u_MVPMatrix; "
		    		+"attribute vec4 a_Location; "
		    		+"attribute vec4 a_Color; "
	                 + "varying vec4 v_Color; "
		    		+"void main() { "
		    		+	"v_Color = a_Color; "
	                 + "gl_Position = u_MVPMatrix * a_Location; "
		    		+"}");
		    GLES20.glCompileShader(VertexShader);
		    FragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
		    GLES20.glShaderSource(FragmentShader,
		     "precision mediump float; "
		     + "precision mediump int; "
		     +"varying vec4 v_Color; "
		    		+"void main() { "
		     +	  "gl_FragColor = v_Color; "
		    		+"}");
		    GLES20.glCompileShader(FragmentShader);
		    _programHandle = GLES20.glCreateProgram();
		    GLES20.glAttachShader(_programHandle, VertexShader);
		    GLES20.glAttachShader(_programHandle, FragmentShader);
		    // Attributes are bound to 0 and 1 before linking, then read back for drawObject.
		    GLES20.glBindAttribLocation(_programHandle, 0, "a_Location");
		    GLES20.glBindAttribLocation(_programHandle, 1, "a_Color");
		    GLES20.glLinkProgram(_programHandle);
		    // Shaders stay in use while attached to the linked program, so deleting them here only
		    // releases the handles.
		    GLES20.glDeleteShader(FragmentShader);
		    GLES20.glDeleteShader(VertexShader);
		    _matrixHandle = GLES20.glGetUniformLocation(_programHandle, "u_MVPMatrix");
		    _locationHandle = GLES20.glGetAttribLocation(_programHandle, "a_Location");
		    _colorHandle = GLES20.glGetAttribLocation(_programHandle, "a_Color");
		}

		@Override
		public void onSurfaceChanged(GL10 unused, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
			// Projection width follows the aspect ratio, with height fixed at -1..1.
			Matrix.frustumM(_projectionMatrix, 0, -((float) width / height), (float) width / height, BOTTOM, TOP, NEAR, FAR);
			Matrix.setIdentityM(_modelMatrix, 0);
			Matrix.multiplyMM(_mvpMatrix, 0, _viewMatrix, 0, _modelMatrix, 0);
			// The model is the identity, so the MVP is projection * view, computed once per size
			// change.
			Matrix.multiplyMM(_mvpMatrix, 0, _projectionMatrix, 0, _mvpMatrix, 0);
			// Resets the frame clock so the first frame's delta doesn't span setup time.
			_lastUptimeNano = System.nanoTime();
		}

		@Override
		public void onDrawFrame(GL10 unused) {
			long uptimeNano = System.nanoTime();
			
			// Spawns when accumulated time passes the interval; the modulo keeps the leftover for
			// the next spawn.
			if (_ellipseCreationTime > _ellipseCreationMod)
			{
				_ellipses.add(_ellipsesQueue.poll());
				if ((MainActivity._score + 1) % _upgradeIncrement == 0)
					_upgrades.add(new UpgradesQueue(_ellipses.get(_ellipses.size() - 1)));
				
				_ellipseCreationTime %= _ellipseCreationMod;
				
				// Each level-up raises the template range and shortens scroll time and spawn
				// interval down to their floors.
				if (++_levelCounter % _levelIncrement == 0)
				{
					if (_level.get() < MAX_LEVELS)
						_level.incrementAndGet();
					
					if (_screenFrameTime > SCREEN_FRAME_MAX)
						_screenFrameTime -= _screenFrameDecrement;
					if (_ellipseCreationMod > ELLIPSE_CREATION_MAX)
						_ellipseCreationMod -= _ellipseModDecrement;
				}
			}
			_ellipseCreationTime += uptimeNano - _lastUptimeNano;
			
		    GLES20.glUseProgram(_programHandle);
		    GLES20.glUniformMatrix4fv(_matrixHandle, 1, false, _mvpMatrix, 0);
		    // The background is drawn first so everything sits on top.
		    drawObject(MainActivity._background, MainActivity._backgroundColor, GLES20.GL_TRIANGLE_FAN);
			if (!_gameOver)
			{		    
				long movement = _movement.get();
				// The arithmetic shift restores the signed height, and the low int holds the float
				// step's bits.
				int verticalIdx = (int)(movement >> 32);
				float horizontalStep = Float.intBitsToFloat((int)movement);
				// On the ground with height 0 the call is skipped, so the shadow isn't
				// re-snapshotted every frame. A landing still passes 0 while airborne.
				if (!Ball._onGround || verticalIdx > 0)
					Ball.SetVertical(verticalIdx);
				float hLoc = Ball.GetHorizontalLocation();
				// If the step would pass ±0.88, _stopBall snaps the ball to that wall; otherwise
				// it jumps to the opposite wall. From 0.8 with step 0.15, stop gives 0.08 and wrap
				// gives -1.68.
				if (Math.abs(hLoc + horizontalStep) > WALL_LINE)
				{
					if (MainActivity._stopBall)
						Ball.SetHorizontal(hLoc + horizontalStep > 0f ? WALL_LINE - hLoc : -WALL_LINE - hLoc);
					else
						Ball.SetHorizontal(hLoc + horizontalStep > 0f ? -WALL_LINE - hLoc : WALL_LINE - hLoc);
				}
				else
					Ball.SetHorizontal(horizontalStep);
			}
			
			// drawObject rewinds the buffer, so the position left by put doesn't matter.
			float[] ball = Ball.GetBall();
			MainActivity._ball.put(ball);
			// Iterating array snapshots lets the loops remove from the lists.
			Object[] ellipses = _ellipses.toArray();
			Object[] upgrades = _upgrades.toArray();
			if (!_gameOver)
			{
				if (!Ball._onGround) {
					MainActivity._shadow.put(Ball.GetShadow());
					drawObject(MainActivity._shadow, MainActivity._shadowColor, GLES20.GL_TRIANGLE_FAN);
				}
				
				// Scroll step per frame from the real frame delta; see _screenFrameTime.
				for (Object Ellipse : ellipses) {
					((EllipsesQueue) Ellipse).Set((5f / (_screenFrameTime / ((uptimeNano - _lastUptimeNano) / 1000000f))));
					if (((EllipsesQueue) Ellipse).Visible())
					{
						// At ELLIPSE_LINE, a grounded ball whose centre satisfies
						// (dx/_ellipseRadius)^2 + (dy/_radius)^2 <= 1 ends the game; being
						// airborne clears it. The ellipse scores once either way.
						if (((EllipsesQueue) Ellipse).Active(GameRenderer.ELLIPSE_LINE))
						{
							if (Ball._onGround &&
									((ball[0] - ((EllipsesQueue) Ellipse)._ellipse.get(0)) * (ball[0] - ((EllipsesQueue) Ellipse)._ellipse.get(0))) /
										(((EllipsesQueue) Ellipse)._ellipseRadius * ((EllipsesQueue) Ellipse)._ellipseRadius) +
									((ball[1] - ((EllipsesQueue) Ellipse)._ellipse.get(1)) * (ball[1] - ((EllipsesQueue) Ellipse)._ellipse.get(1))) /
										(((EllipsesQueue) Ellipse)._radius * ((EllipsesQueue) Ellipse)._radius)
									<= 1)
							{
								// Each game-over frame moves the ball 1/128 of the way toward the
								// ellipse centre's starting offset.
								Ball._endOffset[0] = (((EllipsesQueue) Ellipse)._ellipse.get(0) - ball[0]) / GAME_OVER_DIVISOR;
								Ball._endOffset[1] = (((EllipsesQueue) Ellipse)._ellipse.get(1) - ball[1]) / GAME_OVER_DIVISOR;
								_gameOver = true;
							}
							if (!((EllipsesQueue) Ellipse)._score)
							{
								MainActivity._scoreString = String.valueOf(++MainActivity._score);
								((EllipsesQueue) Ellipse)._score = true;
							}
						}
						drawObject(((EllipsesQueue) Ellipse)._ellipse, MainActivity._ellipseColor, GLES20.GL_TRIANGLE_FAN);
					}
					else
						_ellipses.remove(Ellipse);
				}
				
				for (Object Upgrade : upgrades) {
					((UpgradesQueue) Upgrade).Set((5f / (_screenFrameTime / ((uptimeNano - _lastUptimeNano) / 1000000f))));
					if (((UpgradesQueue) Upgrade).Visible())
					{
						if (((UpgradesQueue) Upgrade).Active(GameRenderer.ELLIPSE_LINE))
						{		
							if (((ball[0] - ((UpgradesQueue) Upgrade)._upgrade.get(0)) * (ball[0] - ((UpgradesQueue) Upgrade)._upgrade.get(0))) +
								((ball[1] - ((UpgradesQueue) Upgrade)._upgrade.get(1)) * (ball[1] - ((UpgradesQueue) Upgrade)._upgrade.get(1)))
								<= ((UpgradesQueue) Upgrade)._radius * ((UpgradesQueue) Upgrade)._radius)
							{
								// A pickup hit sets the boost deadline 15 s ahead, and continue
								// skips drawing the removed pickup.
								_upgradeNano.set((long)(uptimeNano + UPGRADE_TIME_NANO));
								_upgrades.remove(Upgrade);
								continue;
							}
						}
						drawObject(((UpgradesQueue) Upgrade)._upgrade, MainActivity._upgradeColor, GLES20.GL_TRIANGLE_FAN);
					}
					else
						_upgrades.remove(Upgrade);				
				}
			}
			else
			{
				// Objects stop scrolling; the ball animates until GameOver returns false, then the
				// activity finishes.
				if (Ball.GameOver())
				{
					for (Object Ellipse : ellipses) 
						drawObject(((EllipsesQueue) Ellipse)._ellipse, MainActivity._ellipseColor, GLES20.GL_TRIANGLE_FAN);
					
					for (Object Upgrade : upgrades) 
						drawObject(((UpgradesQueue) Upgrade)._upgrade, MainActivity._upgradeColor, GLES20.GL_TRIANGLE_FAN);
				}
				else
					resultMethod(_glView);
			}
			
			drawObject(MainActivity._walls[0], MainActivity._wallColor, GLES20.GL_TRIANGLES);
			drawObject(MainActivity._walls[1], MainActivity._wallColor, GLES20.GL_TRIANGLES);
			// The ball is drawn last so it sits above the walls and ellipses.
			drawObject(MainActivity._ball, MainActivity._ballColor, GLES20.GL_TRIANGLE_FAN);
			_lastUptimeNano = uptimeNano;
		}
	
		/**
		 * Rewinds the vertex buffer and draws capacity / 3 vertices. The colour buffer supplies
		 * four floats per vertex, so it must hold at least that many entries.
		 */
		private void drawObject (FloatBuffer objectBuffer, FloatBuffer colorBuffer, int drawFormat) 
		{
			objectBuffer.position(0);
			GLES20.glVertexAttribPointer(_locationHandle, 3, GLES20.GL_FLOAT, false, 0, objectBuffer);
		    GLES20.glEnableVertexAttribArray(_locationHandle);
		
		    GLES20.glVertexAttribPointer(_colorHandle, 4, GLES20.GL_FLOAT, false, 0, colorBuffer);
		    GLES20.glEnableVertexAttribArray(_colorHandle);
		    GLES20.glDrawArrays(drawFormat, 0, objectBuffer.capacity() / 3);
		}
	}	
}
