/*
 * Bridges a DalmeFenButtonFeature to a tappable button. Each tap on a widget from getWidget sends
 * this feature over that widget's connection, tagged with the node set by setParentNode. When an
 * update of the same type arrives, importUpdate reports a click to the wrapped feature. The parcel
 * carries no state, so the arrival of the object itself is the event.
 */
package dalmefen.android.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;

import dalmefen.DalmeFenFeature;
import dalmefen.android.DalmeFenConnection;
import dalmefen.android.DalmeFenNodeInformation;
import dalmefen.android.R;
import dalmefen.features.DalmeFenButtonFeature;

/**
 * Android implementation of the DalmeFenButtonFeature
 * 
 *
 */
@AssociatedDalmeFenFeature(DalmeFenButtonFeature.class)
public class ButtonAndroidFeature implements AndroidFeature {

	private DalmeFenButtonFeature feature;
	/**
	 * Null until setParentNode runs; a tap before then sends with a null parent.
	 */
	private DalmeFenNodeInformation parent;
	
	public ButtonAndroidFeature(DalmeFenConnection connection, DalmeFenFeature feature) {
		if (!(feature instanceof DalmeFenButtonFeature)) {
			throw new IllegalArgumentException();
		}
		
		this.feature = (DalmeFenButtonFeature)feature;
	}
	
	/**
	 * This is an inner class, so its clicks reach the enclosing feature's parent and instance.
	 */
	public class PushButton extends Button implements View.OnClickListener {

		private DalmeFenConnection connection;
		
		public PushButton(Context context, DalmeFenConnection connection) {
			super(context);
			this.connection = connection;
			this.setText(R.string.widget_button);
			
			this.setOnClickListener(this);
		}
		
		@Override
		public void onClick(View v) {
			connection.sendFeature(parent, ButtonAndroidFeature.this);
		}
	}
	
	@Override
	public void setParentNode(DalmeFenNodeInformation parent) {
		this.parent = parent;
	}
	
	@Override
	public View getWidget(Context context, DalmeFenConnection connection) {
		return new PushButton(context, connection);
	}

	@Override
	public int getWidgetFlags() {
		return 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		//NOOP
	}
	
	public static final Parcelable.Creator<ButtonAndroidFeature> CREATOR = new Parcelable.Creator<ButtonAndroidFeature>() {
        public ButtonAndroidFeature createFromParcel(Parcel in) {
            return new ButtonAndroidFeature(in);
        }

        public ButtonAndroidFeature[] newArray(int size) {
            return new ButtonAndroidFeature[size];
        }
    };
    
    private ButtonAndroidFeature(Parcel in) {
    	//Not used
    }

	@Override
	public void importUpdate(AndroidFeature andFeature) {
		if (!(andFeature instanceof ButtonAndroidFeature)) {
			throw new IllegalArgumentException();
		}
		// The content of the update is ignored: any ButtonAndroidFeature counts as one click, and
		// any other type throws.
		feature.clicked();
	}

	@Override
	public void stop() {
	}

}
