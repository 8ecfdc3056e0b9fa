/*
 * Shows an on/off switch as image buttons and relays clicks over the connection. A click only
 * sends this object to the parent node. The local state changes when an update comes back through
 * importUpdate, which calls the feature's clickedOn or clickedOff according to the current state
 * and then flips it. notifyChange sends only when the given state differs from the stored one. The
 * boolean state is parcelled as a single byte, and widgets register while attached so that each
 * flip redraws them.
 */
package dalmefen.android.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageButton;

import dalmefen.DalmeFenFeature;
import dalmefen.android.DalmeFenConnection;
import dalmefen.android.DalmeFenNodeInformation;
import dalmefen.android.R;
import dalmefen.features.DalmeFenSwitchFeature;

import java.util.ArrayList;

@AssociatedDalmeFenFeature(DalmeFenSwitchFeature.class)
public class SwitchAndroidFeature implements AndroidFeature{

	private DalmeFenSwitchFeature feature;
	private DalmeFenConnection connection;
	private DalmeFenNodeInformation parent;
	private boolean state = false;

	
	public SwitchAndroidFeature(DalmeFenConnection con, DalmeFenFeature fe) {
		if (!(fe instanceof DalmeFenSwitchFeature))
			throw new IllegalArgumentException();
		connection = con;
		feature = (DalmeFenSwitchFeature)fe;
	}
	
	@Override
	public void setParentNode(DalmeFenNodeInformation nodeInformation) {
		parent = nodeInformation; 
	}


	private SwitchAndroidFeature(Parcel source) {
		// Any nonzero byte reads as true, which matches the 1 or 0 that writeToParcel writes.
		state = (source.readByte() != 0);
	}
	
	private ArrayList<SwitchWidget> widgets = new ArrayList<SwitchAndroidFeature.SwitchWidget>(); 
	
	public void notifyChange(boolean newState) {
		if (state != newState) {
			state = newState;
			connection.sendFeature(parent, this);
		}
	}

	@Override
	public View getWidget(Context c, DalmeFenConnection con) {
		return new SwitchWidget(c, con);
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
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (state ? 1 : 0));
	}
	
	public static final Parcelable.Creator<SwitchAndroidFeature>	CREATOR	= new Parcelable.Creator<SwitchAndroidFeature>()
	{

		@Override
		public SwitchAndroidFeature createFromParcel(Parcel source)
		{
			return new SwitchAndroidFeature(source);
		}

		@Override
		public SwitchAndroidFeature[] newArray(int size)
		{
			return new SwitchAndroidFeature[size];
		}
	};
	

	@Override
	public void importUpdate(AndroidFeature af) {
		if (!(af instanceof SwitchAndroidFeature)) throw new IllegalArgumentException();
		// The incoming object's state is not read, so the switch toggles on every update. Example:
		// when state is false, clickedOn is called and state becomes true.
		if (state == false) feature.clickedOn();
		else feature.clickedOff();
		state = !state; 
		for (SwitchWidget w : widgets)
			w.applyState();
	}

	public class SwitchWidget extends ImageButton implements View.OnClickListener {

		
		public SwitchWidget(Context context, DalmeFenConnection con) {
			super(context);
			setImageResource(R.drawable.swi);
			setOnClickListener(this);
		}
		
		private void applyState() {
			// The image level selects a state of the drawable: 1 when on, 0 when off.
			if (state) setImageLevel(1);
			else setImageLevel(0);
		}

		@Override
		public void onClick(View v) {
			// Sends the current, unchanged state. The toggle itself happens when importUpdate
			// runs.
			connection.sendFeature(parent, SwitchAndroidFeature.this);
		}
		
		
		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			widgets.add(this);
			applyState();
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			widgets.remove(this);
		}
	}


	@Override
	public void stop()
    {
		
	}

	
	
}
