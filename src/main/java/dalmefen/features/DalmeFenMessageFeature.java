/*
 * Holds the latest text sent by outbound hardware "message" messages and forwards each different
 * text to an optional renderer. reseted clears the text to the empty string and notifies
 * unconditionally.
 */
package dalmefen.features;

import dalmefen.DalmeFenFeature;
import dalmefen.FeatureID;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTState;

@FeatureID("message")
public class DalmeFenMessageFeature implements DalmeFenFeature {

	public static interface MessageRenderer {
		public void notifyChange(String message);
	}

	private MessageRenderer renderer;

	/**
	 * Starts empty so the equals call in outputMessage works before any message has arrived.
	 */
	private String message = "";

	@Override
	public boolean evaluateInput(SALTMessage input) {
		return false;
	}

	@Override
	public void outputMessage(SALTMessage msg) {
		if (msg.getWay() == MessageWay.MESSAGE_WAY_OUTPUT
				&& msg.getCategory() == MessageCategory.MESSAGE_CATEGORY_HARDWARE
				&& msg.getMessage().equalsIgnoreCase("message")) {
			// A "message" with no parameters is ignored rather than clearing the text. Only
			// reseted clears it.
			if(msg.getParameters().length > 0){
				String newMessage = msg.getParameters()[0];
				// Sending the same text twice notifies only once.
				if(!message.equals(newMessage)) {
					message = newMessage;
					if (renderer != null)
						renderer.notifyChange(newMessage);
				}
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
		message = "";
		if (renderer != null) {
			renderer.notifyChange(message);
		}
	}

	public void setRenderer(MessageRenderer uiRenderer) {
		renderer = uiRenderer;
	}

	public String getMessage() {
		return message;
	}

}
