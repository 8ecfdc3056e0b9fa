/*
 * Runs a one-shot countdown. An outbound hardware "timer" message with exactly one integer
 * parameter, in seconds, starts a background thread that sleeps that long and then sends an
 * inbound hardware "timer" message to the logic. While one countdown is pending, further timer
 * requests are ignored. reseted interrupts the pending thread and clears the field so a later
 * request can start again.
 */
package dalmefen.features;

import dalmefen.DalmeFenFeature;
import dalmefen.DalmeFenLogic;
import dalmefen.FeatureID;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTState;

@FeatureID("timer")
public class DalmeFenTimerFeature implements DalmeFenFeature {


	/**
	 * Non-null while a countdown is pending. The thread clears it on expiry, and reseted clears it
	 * on cancel.
	 */
	Thread timer = null;
	DalmeFenLogic fst;

	public DalmeFenTimerFeature(DalmeFenLogic fstParam) {
		fst = fstParam;
	}
	
	@Override
	public boolean evaluateInput(SALTMessage input) {
		return false;
	}

	@Override
	public void outputMessage(SALTMessage msg) {
		// For example, "timer 5" starts a five-second countdown, while "timer", "timer 5 6" or a
		// second "timer 5" during a countdown do nothing.
		if (timer == null && msg.getWay() == MessageWay.MESSAGE_WAY_OUTPUT
				&& msg.getCategory() == MessageCategory.MESSAGE_CATEGORY_HARDWARE
				&& msg.getMessage().equalsIgnoreCase("timer") && msg.getParameters().length == 1) {
			final int seconds;
			try {
				seconds = Integer.parseInt(msg.getParameters()[0]);
			} catch (NumberFormatException e) {
				return;
			}

			timer = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// The delay is in milliseconds, computed as int arithmetic: 5 gives 5000.
						Thread.sleep(seconds * 1000);
					} catch (InterruptedException e) {
						// Cancelled by a reset
						return;
					}
					// Cleared before the logic is called so a timer request made in reaction to
					// the expiry is not ignored.
					timer = null;
					SALTMessage msg = new SALTMessage(MessageWay.MESSAGE_WAY_INPUT,
							MessageCategory.MESSAGE_CATEGORY_HARDWARE, "timer", null);
					fst.inputMessage(msg);
				}
			});
			timer.start();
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
		if (timer != null) {
			timer.interrupt();
			timer = null;
		}
	}
}
