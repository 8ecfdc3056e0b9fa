/*
 * Makes the phone vibrate when a hardware "vibrate" output with exactly one parameter arrives,
 * passing that parameter to a renderer set from outside as milliseconds. It never sends input, so
 * addBehaviour builds it through its no-argument constructor.
 */
package dalmefen.android.features;

import dalmefen.DalmeFenFeature;
import dalmefen.FeatureID;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTState;

/**
 * The phone's vibrator: a "vibrate(ms)" output makes it vibrate for that many milliseconds.
 */
@FeatureID("vibrator")
public class VibratorFeature implements DalmeFenFeature {

	public interface VibratorRenderer {
		void vibrate(long miliseconds);
	}

	private VibratorRenderer renderer;

	public void setRenderer(VibratorRenderer uiRenderer) {
		renderer = uiRenderer;
	}

	@Override
	public boolean evaluateInput(SALTMessage input) {
		return false;
	}

	@Override
	public void outputMessage(SALTMessage msg) {
		if (msg.getWay() == MessageWay.MESSAGE_WAY_OUTPUT && msg.getCategory() == MessageCategory.MESSAGE_CATEGORY_HARDWARE
				&& msg.getMessage().equalsIgnoreCase("vibrate") && msg.getParameters().length == 1) {
			long miliseconds;
			try {
				// Example: "500" gives 500, while "0.5" or "abc" throw NumberFormatException, so
				// the output is dropped silently.
				miliseconds = Long.parseLong(msg.getParameters()[0]);
			} catch (NumberFormatException e) {
				return;
			}

			// The parsed value is passed on as it is, and no range is checked here.
			if (renderer != null) {
				renderer.vibrate(miliseconds);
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
