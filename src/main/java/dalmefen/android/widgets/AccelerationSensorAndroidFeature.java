/*
 * Feeds the device's linear acceleration readings into an AccelerationSensorFeature. If the
 * connection is also an Android Context, the constructor registers a listener with the sensor
 * service. Each reading's three axis values then go straight to the feature until stop unregisters
 * that listener. The class offers no widget, and its parcel methods carry no data.
 */
package dalmefen.android.widgets;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import dalmefen.DalmeFenFeature;
import dalmefen.android.DalmeFenConnection;
import dalmefen.android.DalmeFenNodeInformation;
import dalmefen.android.features.AccelerationSensorFeature;

/**
 * Android implementation of the AccelerationSensorFeature
 * 
 *
 */
@AssociatedDalmeFenFeature(AccelerationSensorFeature.class)
public class AccelerationSensorAndroidFeature implements AndroidFeature {

	private AccelerationSensorFeature feature;
	private SensorManager sensorManager;
	/**
	 * Stays null when the connection is not a Context or the device has no linear acceleration
	 * sensor; stop relies on that to skip unregistering.
	 */
	private AccelerationSensorListener accelerationListener;
	
	public AccelerationSensorAndroidFeature(DalmeFenConnection connection, DalmeFenFeature feature) {
		if (!(feature instanceof AccelerationSensorFeature)) {
			throw new IllegalArgumentException();
		}
		
		this.feature = (AccelerationSensorFeature)feature;
		if (connection instanceof Context) {
			this.sensorManager = (SensorManager)((Context)connection).getSystemService(Context.SENSOR_SERVICE);
			// getDefaultSensor returns null on devices without this sensor type, and then nothing
			// is registered.
			Sensor accelerationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
			if (accelerationSensor != null) {
				accelerationListener = new AccelerationSensorListener();
				// The registration lasts until stop is called, so each instance must be stopped to
				// release the sensor.
				this.sensorManager.registerListener(accelerationListener, accelerationSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}

	
	private class AccelerationSensorListener implements SensorEventListener {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Linear acceleration reports x, y and z in m/s²; events with fewer than three values
			// are dropped rather than indexed out of bounds.
			if (event.values.length >= 3) {
				feature.onAccelerationChanged(event.values[0], event.values[1], event.values[2]);
			}
		}
		
		public AccelerationSensorListener() {
		}
	}
	
	@Override
	public void setParentNode(DalmeFenNodeInformation parent) {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		//Not used
	}

	/**
	 * An instance rebuilt from a parcel has no feature or sensor registration, since writeToParcel
	 * stores nothing.
	 */
	public static final Parcelable.Creator<AccelerationSensorAndroidFeature> CREATOR = new Parcelable.Creator<AccelerationSensorAndroidFeature>() {
        public AccelerationSensorAndroidFeature createFromParcel(Parcel in) {
            return new AccelerationSensorAndroidFeature(in);
        }

        public AccelerationSensorAndroidFeature[] newArray(int size) {
            return new AccelerationSensorAndroidFeature[size];
        }
    };
    
    private AccelerationSensorAndroidFeature(Parcel in) {
    	//Not used
    }

	@Override
	public void importUpdate(AndroidFeature andFeature) {
		//Not used
	}

	@Override
	public View getWidget(Context context, DalmeFenConnection connection) {
		return null;
	}

	@Override
	public int getWidgetFlags() {
		return 0;
	}


	@Override
	public void stop() {
		if (this.accelerationListener != null && this.sensorManager != null) {
			this.sensorManager.unregisterListener(this.accelerationListener);
		}
	}
	
}
