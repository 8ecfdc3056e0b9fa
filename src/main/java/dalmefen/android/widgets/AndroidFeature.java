package dalmefen.android.widgets;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;

import dalmefen.android.DalmeFenConnection;
import dalmefen.android.DalmeFenNodeInformation;

/**
 * Interface for all Android implementations of DalmeFen features
 * 
 *
 * { @link getWidget } should return a Widget for HCI of the Application. It should
 * be used to send I/C and I/O Change Events.
 * { @link importUpdate } should import updates from subscribe nodes.
 * 
 */
public interface AndroidFeature extends Parcelable {
	/**
	 * This is a flag value for getWidgetFlags(): the widget gets a full-width row of its own.
	 */
	public static final int ONE_LINE_WIDGET = 1;

	public void setParentNode(DalmeFenNodeInformation parent);
	/**
	 * Sensor features return null here because they have no widget.
	 */
	public View getWidget(Context context, DalmeFenConnection connection);
	public int getWidgetFlags();
	public void importUpdate(AndroidFeature andFeature);
	
	/**
	 * This releases any system listeners registered by the implementation.
	 */
	public void stop();
}
