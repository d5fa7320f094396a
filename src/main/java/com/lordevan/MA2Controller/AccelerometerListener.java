/*
 * Callback contract through which implementers receive three-axis readings and shake-force
 * notifications.
 */
package com.lordevan.MA2Controller;

public interface AccelerometerListener {
	
    public void onAccelerationChanged(float x, float y, float z);
    public void onShake(float force);
    
}
