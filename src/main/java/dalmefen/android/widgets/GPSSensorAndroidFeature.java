/*
 * Forwards GPS fixes from the Android location service to a GPSSensorFeature. When the connection
 * is also a ContextWrapper, the constructor subscribes a listener to the GPS provider. Each fix's
 * latitude, longitude and altitude is then passed to the feature until stop removes the
 * subscription. The class shows no widget, and its parcel methods hold no data.
 */
package dalmefen.android.widgets;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import dalmefen.DalmeFenFeature;
import dalmefen.android.DalmeFenConnection;
import dalmefen.android.DalmeFenNodeInformation;
import dalmefen.android.features.GPSSensorFeature;

/**
 * Android implementation of the GPSSensorFeature
 * 
 *
 */
@AssociatedDalmeFenFeature(GPSSensorFeature.class)
public class GPSSensorAndroidFeature implements AndroidFeature {

	private GPSSensorFeature feature;
	private LocationManager locationManager;
	/**
	 * Null when the connection is not a ContextWrapper or no location service is returned; stop
	 * skips removal in that case.
	 */
	private GPSSensorListener gpsListener;
	
	public GPSSensorAndroidFeature(DalmeFenConnection connection, DalmeFenFeature feature) {
		if (!(feature instanceof GPSSensorFeature)) {
			throw new IllegalArgumentException();
		}
		
		this.feature = (GPSSensorFeature)feature;
		if (connection instanceof ContextWrapper) {
			ContextWrapper context = (ContextWrapper)connection;
			this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			if (this.locationManager != null) {
				this.gpsListener = new GPSSensorListener();
				// Updates come at most every 50 ms and only after at least 1 m of movement. The
				// callbacks run on the main looper, so the feature is called on the main thread.
				this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 50, 1, gpsListener, context.getMainLooper());
			}
		}
	}

	
	private class GPSSensorListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			// Altitude is 0.0 when the fix carries none, as Location.getAltitude reports.
			feature.onPositionChanged(location.getLatitude(), location.getLongitude(), location.getAltitude());
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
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
	 * Instances built from a parcel hold no feature and no subscription.
	 */
	public static final Parcelable.Creator<GPSSensorAndroidFeature> CREATOR = new Parcelable.Creator<GPSSensorAndroidFeature>() {
        public GPSSensorAndroidFeature createFromParcel(Parcel in) {
            return new GPSSensorAndroidFeature(in);
        }

        public GPSSensorAndroidFeature[] newArray(int size) {
            return new GPSSensorAndroidFeature[size];
        }
    };
    
    private GPSSensorAndroidFeature(Parcel in) {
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
		if (this.gpsListener != null && this.locationManager != null) {
			this.locationManager.removeUpdates(this.gpsListener);
		}
	}
}
