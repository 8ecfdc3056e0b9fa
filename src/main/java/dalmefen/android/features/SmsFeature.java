/*
 * Hands each hardware "sms" output with exactly two parameters, number then text, to a renderer
 * set from outside, which sends it and is then asked to confirm. It never sends input, so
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
 * The phone's SMS: an "sms(number, text)" output sends the text to the number, then confirms it.
 */
@FeatureID("sms")
public class SmsFeature implements DalmeFenFeature {

	public interface SmsRenderer {
		void sendSMS(String phoneNumber, String message);

		void confirmSMSsent(String phoneNumber);
	}

	private SmsRenderer renderer;

	public void setRenderer(SmsRenderer uiRenderer) {
		renderer = uiRenderer;
	}

	@Override
	public boolean evaluateInput(SALTMessage input) {
		return false;
	}

	@Override
	public void outputMessage(SALTMessage msg) {
		if (msg.getWay() == MessageWay.MESSAGE_WAY_OUTPUT && msg.getCategory() == MessageCategory.MESSAGE_CATEGORY_HARDWARE
				&& msg.getMessage().equalsIgnoreCase("sms") && msg.getParameters().length == 2) {
			// Without a renderer, neither the send nor the confirmation happens.
			if (renderer != null) {
				renderer.sendSMS(msg.getParameters()[0], msg.getParameters()[1]);
				// The confirmation follows the send call directly, whatever the send did, and
				// receives only the number.
				renderer.confirmSMSsent(msg.getParameters()[0]);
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
