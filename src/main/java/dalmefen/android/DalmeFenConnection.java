/*
 * Single callback for passing a node's changed feature on for delivery.
 */
package dalmefen.android;

import dalmefen.android.widgets.AndroidFeature;

public interface DalmeFenConnection {
	void sendFeature(DalmeFenNodeInformation nodeInfo, AndroidFeature feature);
}
