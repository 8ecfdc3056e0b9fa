/*
 * Keeps one text message in step between the shared message feature, any number of on-screen
 * TextViews and the connection. Local changes arrive through notifyChange, which stores the string
 * and sends this object to the parent node. Remote copies arrive through importUpdate, which takes
 * their string and redraws every attached widget. Only the message string goes into a Parcel, so a
 * parcelled copy has no connection, feature or parent and serves only to carry text into
 * importUpdate. Widgets register themselves while attached to a window, so the list holds only
 * views that are on screen.
 */
package dalmefen.android.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import dalmefen.DalmeFenFeature;
import dalmefen.android.DalmeFenConnection;
import dalmefen.android.DalmeFenNodeInformation;
import dalmefen.features.DalmeFenMessageFeature;

import java.util.ArrayList;

@AssociatedDalmeFenFeature(DalmeFenMessageFeature.class)
public class MessageAndroidFeature implements AndroidFeature, DalmeFenMessageFeature.MessageRenderer {

	private DalmeFenMessageFeature feature;
	private DalmeFenConnection connection;
	
	private String message = "";
	private DalmeFenNodeInformation parent; 
	/**
	 * MessageWidget's attach and detach callbacks fill and empty this list, and importUpdate
	 * redraws each entry.
	 */
	private ArrayList<MessageWidget> widgets = new ArrayList<MessageAndroidFeature.MessageWidget>(); 
	
	
	public MessageAndroidFeature(DalmeFenConnection con, DalmeFenFeature fe) {
		if (!(fe instanceof DalmeFenMessageFeature))
			throw new IllegalArgumentException();
		connection = con;
		feature = (DalmeFenMessageFeature)fe;
		// Registering as renderer lets the feature push text changes back through notifyChange.
		feature.setRenderer(this);
	}
	
	@Override
	public void setParentNode(DalmeFenNodeInformation nodeInformation) {
		parent = nodeInformation; 
	}

	private MessageAndroidFeature(Parcel source) {
		message = source.readString();
	}	

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(message);
	}	
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<MessageAndroidFeature> CREATOR = new Parcelable.Creator<MessageAndroidFeature>() {

		@Override
		public MessageAndroidFeature createFromParcel(Parcel source) {
			return new MessageAndroidFeature(source);
		}

		@Override
		public MessageAndroidFeature[] newArray(int size) {
			return new MessageAndroidFeature[size];
		}
		
		
	};

	@Override
	public View getWidget(Context c, DalmeFenConnection con) {
		return new MessageWidget(c);
	}


	@Override
	public void importUpdate(AndroidFeature af) {
		if (!(af instanceof MessageAndroidFeature))
			throw new IllegalArgumentException();
		MessageAndroidFeature msg = (MessageAndroidFeature)af;
		message = msg.message;
		for (MessageWidget w : widgets) {
			w.applyState();
		}
	}

	
	@Override
	public int getWidgetFlags() {
		return 0;
	}
	


	public class MessageWidget extends TextView {

		public MessageWidget(Context context) {
			super(context);
		}
		
		private void applyState() {
			setText(message);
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
	public void notifyChange(String str) {
		if (message != str) { // reference comparison
			message = str;
			// parent is whatever setParentNode last stored, and is null if it was never called.
			connection.sendFeature(parent, this);
		}
	}


	@Override
	public void stop() {
		if (feature != null)
			feature.setRenderer(null);
	}
	
	
}
