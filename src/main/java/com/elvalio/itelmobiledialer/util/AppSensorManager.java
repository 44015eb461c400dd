/*
 * Turns the screen off while something is near the proximity sensor, using a proximity wake lock
 * that a sensor listener acquires on near readings and releases on far ones.
 * registerProximitySensor looks up the default proximity sensor and creates the wake lock before
 * it attaches the listener, because the listener reads both fields. unRegisterProximitySensor
 * detaches the listener, releases any held lock and clears the service and sensor references.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import timber.log.Timber;

public class AppSensorManager {
    private Context context;
    private SensorEventListener proximitySensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            Timber.d("onSensorChanged: %s", sensorEvent.sensor.getName());
            if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                // A reading below the sensor's maximum range counts as near. Sensors that only
                // report near or far give the maximum range for far, so on a 5-unit sensor a
                // reading of 0 acquires the lock and 5 releases it.
                if (sensorEvent.values[0] < proximitySensor.getMaximumRange()) {
                    // The isHeld checks stop repeated near or far readings from acquiring or
                    // releasing the lock twice.
                    if ((wakeLock != null) && !wakeLock.isHeld()) {
                        wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
                    }
                } else {
                    if ((wakeLock != null) && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
            Timber.d("onAccuracyChanged: %s", sensor.getName());
        }
    };
    private PowerManager powerManager;
    private Sensor proximitySensor;
    private PowerManager.WakeLock wakeLock;
    private SensorManager sensorManager;

    public AppSensorManager(Context context) {
        this.context = context;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public void registerProximitySensor() {
        this.proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // With this lock type, holding the lock blanks the screen instead of keeping it on.
        this.wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MobileDialer::ProximityWakeLock");
        sensorManager.registerListener(proximitySensorListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void unRegisterProximitySensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(proximitySensorListener);
        }

        // The lock is released here too, so the screen is not left off if the sensor is
        // unregistered during a near reading.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        powerManager = null;
        proximitySensorListener = null;
        proximitySensor = null;
        sensorManager = null;
    }

    public PowerManager getPowerManager() {
        return powerManager;
    }

    public Sensor getProximitySensor() {
        return proximitySensor;
    }

    public SensorManager getSensorManager() {
        return sensorManager;
    }
}
