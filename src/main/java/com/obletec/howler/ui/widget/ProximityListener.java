/*
 * Reports when the device is brought close to an object, counting a near reading only while the
 * device is moving, and reports when it moves away again. One object listens to both the proximity
 * sensor and the accelerometer. Accelerometer events update a filtered motion magnitude, and a
 * proximity reading of 0 triggers a near report only if that magnitude is above the threshold. An
 * away report is posted on the main looper with a 200 ms delay, and any newer proximity event
 * cancels it. register must run before unregister, because it sets sensorManager.
 */
package com.obletec.howler.ui.widget;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

public class ProximityListener implements android.hardware.SensorEventListener {
    public interface SensorEventListener{
        void onSensorChanged(boolean isNear);
    }

    /**
     * The threshold for the linear acceleration magnitude (in the sensor's m/s² units) that must
     * be exceeded at the moment of a near reading.
     */
    private static final double LIFT_GESTURE_THRESHOLD = 0.3f;
    private static final int DELAY_PROXIMITY_TIMER = 200;

    /**
     * Non-null only while an away report is pending.
     */
    private Handler mHandler = null;
    private final Context context;
    private SensorManager sensorManager;
    private final SensorEventListener listener;
    private double accelerometer = 0.0;
    private final float[] gravity = new float[3];
    private final float[] linearAcceleration = new float[3];
    /**
     * True from a near report until the delayed away report runs. Away is only scheduled when this
     * is true, so every away report follows a near report.
     */
    private boolean mProximityState = false;

    private final Runnable mCheckProximityAway = new Runnable() {
        @Override
        public void run() {
            mProximityState = false;
            // Runs on the main thread, because the handler uses the main looper.
            listener.onSensorChanged(false);
        }
    };

    public ProximityListener(Context context, SensorEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void register() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void unregister() {
        // Removes this listener from both sensors in one call.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            handleProximityEvent(event);
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
            handleAccelerometer(event);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    private void handleProximityEvent(SensorEvent event){
        // Cancel any pending "moved away" callback.
        if (mHandler != null) {
            mHandler.removeCallbacks(mCheckProximityAway);
            mHandler = null;
        }

        float distance = event.values[0];
        // Only an exact 0 counts as near; any nonzero distance is treated as away.
        boolean nearNow = distance == 0.0;
        if (nearNow) {
            // A near reading while the device is almost still is ignored, and mProximityState
            // stays as it was.
            if (accelerometer > LIFT_GESTURE_THRESHOLD) {
                mProximityState = true;
                listener.onSensorChanged(true);
            }
        } else if (mProximityState) {
            // The delay gives a new proximity event 200 ms to cancel the away report, since every
            // proximity event first removes the pending callback.
            mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(mCheckProximityAway, DELAY_PROXIMITY_TIMER);
        }
    }

    private void handleAccelerometer(SensorEvent event){
        // Gravity is a running average of the readings with alpha 0.5, and subtracting it leaves
        // only fast changes. For a steady 9.8 on one axis starting from zero, the result is 4.9,
        // then 2.45, 1.225 and so on. That needs six events to fall below 0.3.
        final float alpha = 0.5f;
        gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
        gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
        gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

        linearAcceleration[0] = event.values[0] - gravity[0];
        linearAcceleration[1] = event.values[1] - gravity[1];
        linearAcceleration[2] = event.values[2] - gravity[2];

        accelerometer = Math.sqrt(linearAcceleration[0] * linearAcceleration[0] +
                linearAcceleration[1] * linearAcceleration[1] +
                linearAcceleration[2] * linearAcceleration[2]);
    }
}
