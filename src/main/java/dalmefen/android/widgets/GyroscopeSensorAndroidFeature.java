/*
 * Passes gyroscope readings from the Android sensor service to a GyroscopeSensorFeature. The
 * constructor registers a listener when the connection is a Context and the device has a
 * gyroscope. Each event hands the three axis rates plus their squared magnitude to the feature,
 * and stop unregisters the listener. There is no widget, and the parcel carries nothing.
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
import dalmefen.android.features.GyroscopeSensorFeature;

/**
 * Android implementation of the Gyroscope Sensor Feature
 * 
 *
 */
@AssociatedDalmeFenFeature(GyroscopeSensorFeature.class)
public class GyroscopeSensorAndroidFeature implements AndroidFeature {

	private GyroscopeSensorFeature feature;
	private SensorManager sensorManager;
	/**
	 * Null if no listener was registered, which stop checks before unregistering.
	 */
	private GyroscopeSensorListener gyroscopeListener;
	
	public GyroscopeSensorAndroidFeature(DalmeFenConnection connection, DalmeFenFeature feature) {
		if (!(feature instanceof GyroscopeSensorFeature)) {
			throw new IllegalArgumentException();
		}
		
		this.feature = (GyroscopeSensorFeature)feature;
		if (connection instanceof Context) {
			this.sensorManager = (SensorManager)((Context)connection).getSystemService(Context.SENSOR_SERVICE);
			// Null on devices without a gyroscope, in which case no readings are ever delivered.
			Sensor gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			if (gyroscopeSensor != null) {
				gyroscopeListener = new GyroscopeSensorListener();
				// The registration lasts until stop, so every instance must be stopped to free the
				// sensor.
				this.sensorManager.registerListener(gyroscopeListener, gyroscopeSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}

	
	private class GyroscopeSensorListener implements SensorEventListener {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// This is a sum of squares with no square root, so it is the squared rate magnitude:
			// rates 1, 2 and 2 rad/s give 9, not 3.
			float norm = event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2];
			// The raw x, y and z rates go through unchanged alongside that value.
			feature.onPositionChanged(event.values[0], event.values[1], event.values[2], norm);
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
	 * Instances made from a parcel have no feature, manager or listener.
	 */
	public static final Parcelable.Creator<GyroscopeSensorAndroidFeature> CREATOR = new Parcelable.Creator<GyroscopeSensorAndroidFeature>() {
        public GyroscopeSensorAndroidFeature createFromParcel(Parcel in) {
            return new GyroscopeSensorAndroidFeature(in);
        }

        public GyroscopeSensorAndroidFeature[] newArray(int size) {
            return new GyroscopeSensorAndroidFeature[size];
        }
    };
    
    private GyroscopeSensorAndroidFeature(Parcel in) {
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
		if (this.gyroscopeListener != null && this.sensorManager != null) {
			this.sensorManager.unregisterListener(this.gyroscopeListener);
		}
	}
	
}
