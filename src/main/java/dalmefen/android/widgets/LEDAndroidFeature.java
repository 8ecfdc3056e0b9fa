/*
 * Keeps LED image widgets in step with a DalmeFenLEDFeature's on/off state. The constructor makes
 * this object the feature's renderer, so notifyChange sends the object over the connection
 * whenever the state flips. On the receiving instance, importUpdate copies the state and redraws
 * every LedWidget currently attached to a window. The parcel carries the state as one byte.
 */
package dalmefen.android.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import dalmefen.DalmeFenFeature;
import dalmefen.android.DalmeFenConnection;
import dalmefen.android.DalmeFenNodeInformation;
import dalmefen.android.R;
import dalmefen.features.DalmeFenLEDFeature;

import java.util.ArrayList;

/**
 * Android implementation of the LED widget
 * 
 *
 */
@AssociatedDalmeFenFeature(DalmeFenLEDFeature.class)
public class LEDAndroidFeature implements AndroidFeature, DalmeFenLEDFeature.DalmeFenLEDRenderer {
	private DalmeFenLEDFeature feature;
	private boolean state = false;
	/**
	 * Holds only widgets attached to a window. Each adds itself on attach and removes itself on
	 * detach, so importUpdate never redraws a detached view.
	 */
	private ArrayList<LedWidget> widgets = new ArrayList<LedWidget>();
	private DalmeFenNodeInformation parent;
	private DalmeFenConnection connection;
	
	public class LedWidget extends ImageView {

		public LedWidget(Context context) {
			super(context);
			this.setImageResource(R.drawable.led);
		}

		/**
		 * The led drawable is shown at image level 1 when on and level 0 when off.
		 */
		private void applyState() {
			if (state) {
				this.setImageLevel(1);
			} else {
				this.setImageLevel(0);
			}
		}
		
		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			widgets.add(this);
			// Applying the state on attach covers changes made while this widget was not in the
			// list.
			this.applyState();
		}
		
		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			widgets.remove(this);
		}
		
	}
	
	
	public LEDAndroidFeature(DalmeFenConnection connection, DalmeFenFeature feature) {
		if (feature instanceof DalmeFenLEDFeature) {
			this.connection = connection;
			this.feature = (DalmeFenLEDFeature)feature;
			this.feature.setRenderer(this);
		} else {
			throw new IllegalArgumentException();
		}
	}
	

	@Override
	public void setParentNode(DalmeFenNodeInformation parent) {
		this.parent = parent;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeByte((byte)(state ? 1 : 0));
	}

	public static final Parcelable.Creator<LEDAndroidFeature> CREATOR = new Parcelable.Creator<LEDAndroidFeature>() {
        public LEDAndroidFeature createFromParcel(Parcel in) {
            return new LEDAndroidFeature(in);
        }

        public LEDAndroidFeature[] newArray(int size) {
            return new LEDAndroidFeature[size];
        }
    };
    
    private LEDAndroidFeature(Parcel in) {
    	state = (in.readByte() != 0);
    	System.out.println("State is " + state);
    }


	@Override
	public void importUpdate(AndroidFeature andFeature) {
		if (!(andFeature instanceof LEDAndroidFeature)) {
			throw new IllegalArgumentException();
		}
		
		LEDAndroidFeature importFeature = (LEDAndroidFeature)andFeature;
		this.state = importFeature.state;
		for (LedWidget w : widgets) {
			w.applyState();
		}
	}


	@Override
	public void notifyChange(boolean newState) {
		// A repeated state sends nothing. Sends use the connection and parent stored on this
		// instance, not the connection passed to getWidget.
		if (state != newState) {
			this.state = newState;
			connection.sendFeature(parent, this);
		}
	}


	@Override
	public View getWidget(Context context, DalmeFenConnection connection) {
		return new LedWidget(context);
	}


	@Override
	public int getWidgetFlags() {
		return 0;
	}
	
	@Override
	public void stop() {
		// Detaching the renderer stops further notifyChange calls from the feature; a parcel-built
		// instance has no feature, hence the null check.
		if (this.feature != null)
			this.feature.setRenderer(null);
	}

}
