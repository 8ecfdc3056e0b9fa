/*
 * Passes each hardware "call" output with exactly one parameter, matched case-insensitively, to a
 * renderer set from outside. It never sends input, so addBehaviour builds it through its
 * no-argument constructor.
 */
package dalmefen.android.features;

import dalmefen.DalmeFenFeature;
import dalmefen.FeatureID;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTState;

/**
 * The phone itself: a "call(number)" output calls that number.
 */
@FeatureID("phone")
public class PhoneFeature implements DalmeFenFeature {

	public interface PhoneRenderer {
		void call(String number);
	}

	private PhoneRenderer renderer;

	public void setRenderer(PhoneRenderer uiRenderer) {
		renderer = uiRenderer;
	}

	@Override
	public boolean evaluateInput(SALTMessage input) {
		return false;
	}

	@Override
	public void outputMessage(SALTMessage msg) {
		// A "call" with no parameter or with several is ignored, since all outputs reach every
		// behaviour.
		if (msg.getWay() == MessageWay.MESSAGE_WAY_OUTPUT && msg.getCategory() == MessageCategory.MESSAGE_CATEGORY_HARDWARE
				&& msg.getMessage().equalsIgnoreCase("call") && msg.getParameters().length == 1) {
			// Outputs arriving before setRenderer are dropped.
			if (renderer != null) {
				renderer.call(msg.getParameters()[0]);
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
