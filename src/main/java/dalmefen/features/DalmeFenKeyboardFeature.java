/*
 * Turns text typed by the user into an inbound hardware "input" message, with that text as its
 * only parameter, and hands it to the logic given at construction. Output, state and reset
 * notifications are all ignored.
 */
package dalmefen.features;

import dalmefen.DalmeFenFeature;
import dalmefen.DalmeFenLogic;
import dalmefen.FeatureID;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTState;

@FeatureID("keyboard")
public class DalmeFenKeyboardFeature implements DalmeFenFeature {

	private DalmeFenLogic fst;
	
	public DalmeFenKeyboardFeature(DalmeFenLogic fstParam) {
		fst = fstParam;
	}
	
	@Override
	public boolean evaluateInput(SALTMessage input) {
		return false;
	}

	@Override
	public void outputMessage(SALTMessage msg) {
	
	}

	@Override
	public void stateChanged(SALTState newState) {
	}

	@Override
	public String parseParameter(SALTMessage input, int id) {
		return null;
	}

	/**
	 * inputMessage runs on the caller's thread, so the UI code calling enter waits until the logic
	 * call returns.
	 */
	public void enter(String message)
	{
		String[] messages = {message};
		SALTMessage msg = new SALTMessage(MessageWay.MESSAGE_WAY_INPUT, MessageCategory.MESSAGE_CATEGORY_HARDWARE, "input", messages);
		
		fst.inputMessage(msg);
	}

	@Override
	public void started(SALTState state) {
		
	}

	@Override
	public void reseted() {
		
	}
}
