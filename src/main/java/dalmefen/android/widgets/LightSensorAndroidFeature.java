/*
 * Delivers ambient light readings from the Android sensor service to a LightSensorFeature. If the
 * connection is a Context and the device has a light sensor, the constructor registers a listener.
 * The listener's events pass their first value to the feature until stop unregisters it. No widget
 * is offered, and nothing goes into the parcel.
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
import dalmefen.android.features.LightSensorFeature;

/**
 * Android implementation of the LightSensorFeature
 * 
 *
 */
@AssociatedDalmeFenFeature(LightSensorFeature.class)
public class LightSensorAndroidFeature implements AndroidFeature {

	private LightSensorFeature feature;
	private SensorManager sensorManager;
	/**
	 * Null when no light sensor listener was registered; stop tests it before unregistering.
	 */
	private LightSensorListener lightListener;
	
	public LightSensorAndroidFeature(DalmeFenConnection connection, DalmeFenFeature feature) {
		if (!(feature instanceof LightSensorFeature)) {
			throw new IllegalArgumentException();
		}
		
		this.feature = (LightSensorFeature)feature;
		if (connection instanceof Context) {
			this.sensorManager = (SensorManager)((Context)connection).getSystemService(Context.SENSOR_SERVICE);
			// Null on devices without a light sensor, in which case no listener is created.
			Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
			if (lightSensor != null) {
				lightListener = new LightSensorListener();
				// The listener stays registered until stop, so each instance needs stop to release
				// the sensor.
				this.sensorManager.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}

	
	private class LightSensorListener implements SensorEventListener {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// For a light sensor, values[0] is illuminance in lux; an empty array is skipped.
			if (event.values.length >= 1) {
				feature.onLightChanged(event.values[0]);
			}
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
	 * An instance rebuilt from a parcel holds no feature or listener, so it forwards nothing.
	 */
	public static final Parcelable.Creator<LightSensorAndroidFeature> CREATOR = new Parcelable.Creator<LightSensorAndroidFeature>() {
        public LightSensorAndroidFeature createFromParcel(Parcel in) {
            return new LightSensorAndroidFeature(in);
        }

        public LightSensorAndroidFeature[] newArray(int size) {
            return new LightSensorAndroidFeature[size];
        }
    };
    
    private LightSensorAndroidFeature(Parcel in) {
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
		if (this.lightListener != null && this.sensorManager != null) {
			this.sensorManager.unregisterListener(this.lightListener);
		}
	}
	
}
