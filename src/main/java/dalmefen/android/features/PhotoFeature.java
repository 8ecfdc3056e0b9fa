/*
 * Starts a picture through the renderer whenever a hardware "photo" output arrives, matched
 * case-insensitively. It never sends input, so addBehaviour builds it through its no-argument
 * constructor.
 */
package dalmefen.android.features;

import dalmefen.DalmeFenFeature;
import dalmefen.FeatureID;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTState;

/**
 * The phone's camera: a "photo" output takes a picture.
 */
@FeatureID("photo")
public class PhotoFeature implements DalmeFenFeature {

	public interface PhotoRenderer {
		void takePhoto();
	}

	private PhotoRenderer renderer;

	public void setRenderer(PhotoRenderer uiRenderer) {
		renderer = uiRenderer;
	}

	@Override
	public boolean evaluateInput(SALTMessage input) {
		return false;
	}

	@Override
	public void outputMessage(SALTMessage msg) {
		// No parameter count is checked, so "photo" with any parameters still takes a picture.
		if (msg.getWay() == MessageWay.MESSAGE_WAY_OUTPUT && msg.getCategory() == MessageCategory.MESSAGE_CATEGORY_HARDWARE
				&& msg.getMessage().equalsIgnoreCase("photo")) {
			// Without a renderer, the output is dropped.
			if (renderer != null) {
				renderer.takePhoto();
			}
		}
	}

	@Override
	public void stateChanged(SALTState newState) {
	}

	@Override
	public String parseParameter(SALTMessage input, int id) {
		return null;
	}

	@Override
	public void started(SALTState state) {
	}

	@Override
	public void reseted() {
	}
}
