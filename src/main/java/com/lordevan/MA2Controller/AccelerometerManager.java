/*
 * Relays each accelerometer sample to one AccelerometerListener and reports a shake when two
 * consecutive samples differ by more than SHAKE_THRESHOLD. All state is static and shared:
 * startListening stores the sensor manager, the listener and a cleared previous sample, and
 * stopListening unregisters through that stored manager, so it must come after a startListening
 * call.
 */
package com.lordevan.MA2Controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Passes the device's accelerometer readings on to one AccelerometerListener, reaching the
 * sensors through the activity returned by MA2Controller.getContext().
 */
public class AccelerometerManager {
	// A change of acceleration between two readings larger than this, in m/s^2, is a shake.
	private final static float SHAKE_THRESHOLD=15.0f;

	private static SensorManager sensorManager=null;
	private static AccelerometerListener listener=null;
	private static boolean running=false;
	/**
	 * Previous sample as {x, y, z}; it is null until the first reading after startListening, so
	 * that reading can never report a shake.
	 */
	private static float[] last=null;

	private static SensorEventListener sensorEventListener=new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			float x=event.values[0];
			float y=event.values[1];
			float z=event.values[2];
			if (last!=null) {
				float dx=x-last[0], dy=y-last[1], dz=z-last[2];
				// Example: samples (0, 0, 9.8) then (10, 5, 20) give dx=10, dy=5, dz=10.2, so
				// force = sqrt(100+25+104.04) ≈ 15.13, which is above 15 and counts as a shake.
				float force=(float) Math.sqrt(dx*dx+dy*dy+dz*dz);
				if (force>SHAKE_THRESHOLD) {
					listener.onShake(force);
				}
			}
			// The baseline moves on every sample, so a shake means a sudden jump between
			// neighbouring readings rather than a distance from rest.
			last=new float[] {x, y, z};
			listener.onAccelerationChanged(x, y, z);
		}
	};

	private static SensorManager getSensorManager() {
		return (SensorManager) MA2Controller.getContext().getSystemService(Context.SENSOR_SERVICE);
	}

	public static boolean isSupported() {
		return getSensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!=null;
	}

	public static boolean isListening() {
		return running;
	}

	public static void startListening(AccelerometerListener accelerometerListener) {
		sensorManager=getSensorManager();
		listener=accelerometerListener;
		// Cleared so the first sample of a new session is not compared with one from an earlier
		// session.
		last=null;
		// registerListener returns false when it is refused, and isListening then reports false.
		running=sensorManager.registerListener(sensorEventListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	public static void stopListening() {
		running=false;
		sensorManager.unregisterListener(sensorEventListener);
	}
}
