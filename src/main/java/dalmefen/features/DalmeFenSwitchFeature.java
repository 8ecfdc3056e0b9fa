/*
 * Converts UI clicks into inbound hardware "on" and "off" messages and passes them straight to the
 * logic given at construction. It ignores all output, state and reset notifications.
 */
package dalmefen.features;

import dalmefen.DalmeFenFeature;
import dalmefen.DalmeFenLogic;
import dalmefen.FeatureID;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTState;

@FeatureID("switch")
public class DalmeFenSwitchFeature implements DalmeFenFeature {

	private DalmeFenLogic fst;
		
	public DalmeFenSwitchFeature(DalmeFenLogic fstParam) {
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
	 * The message carries null parameters rather than an empty array, and it is handled on the
	 * clicking thread.
	 */
	public void clickedOn()
	{
		SALTMessage msg = new SALTMessage(MessageWay.MESSAGE_WAY_INPUT, MessageCategory.MESSAGE_CATEGORY_HARDWARE, "on", null);
		
		fst.inputMessage(msg);
	}
	
	/**
	 * Mirror of clickedOn with the message name "off".
	 */
	public void clickedOff()
	{
		SALTMessage msg = new SALTMessage(MessageWay.MESSAGE_WAY_INPUT, MessageCategory.MESSAGE_CATEGORY_HARDWARE, "off", null);
		
		fst.inputMessage(msg);
	}

	@Override
	public void started(SALTState state) {
		
	}

	@Override
	public void reseted() {
		
	}
}
