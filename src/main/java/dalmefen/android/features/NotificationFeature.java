/*
 * Turns output messages from the state machine into notification actions on a renderer that is set
 * from outside. It never feeds input back, so it holds no DalmeFenLogic, and addBehaviour builds
 * it through its no-argument constructor. Only hardware outputs count: "notify" with exactly one
 * parameter passes that text on, and "clear" removes them, both matched case-insensitively.
 */
package dalmefen.android.features;

import dalmefen.DalmeFenFeature;
import dalmefen.FeatureID;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTState;

/**
 * The phone's notifications: a "notify(text)" output posts one, and a "clear" output removes them.
 */
@FeatureID("notification")
public class NotificationFeature implements DalmeFenFeature {

	public interface NotificationRenderer {
		void newNotification(String msg);

		void clearNotifications();
	}

	private NotificationRenderer renderer;

	public void setRenderer(NotificationRenderer uiRenderer) {
		renderer = uiRenderer;
	}

	@Override
	public boolean evaluateInput(SALTMessage input) {
		return false;
	}

	@Override
	public void outputMessage(SALTMessage msg) {
		// Every behaviour receives every output, so way and category screen out messages meant for
		// other features.
		if (msg.getWay() == MessageWay.MESSAGE_WAY_OUTPUT && msg.getCategory() == MessageCategory.MESSAGE_CATEGORY_HARDWARE) {
			if (msg.getMessage().equalsIgnoreCase("notify") && msg.getParameters().length == 1) {
				// Before setRenderer is called, the output is dropped without error.
				if (renderer != null) {
					renderer.newNotification(msg.getParameters()[0]);
				}
			} else if (msg.getMessage().equalsIgnoreCase("clear")) {
				if (renderer != null) {
					renderer.clearNotifications();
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
	}
}
