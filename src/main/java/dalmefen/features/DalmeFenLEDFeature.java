/*
 * Tracks an on/off LED state that is set by outbound hardware "led" messages and mirrors every
 * transition to an optional renderer. reseted forces the LED off and notifies whether or not it
 * was already off.
 */
package dalmefen.features;

import dalmefen.DalmeFenFeature;
import dalmefen.FeatureID;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTState;

@FeatureID("led")
public class DalmeFenLEDFeature implements DalmeFenFeature {
	
	public interface DalmeFenLEDRenderer
	{
		void notifyChange(boolean state);
	}

	private DalmeFenLEDRenderer renderer;

	/**
	 * False, meaning off, until a message or reset changes it.
	 */
	private boolean state;


	public void setRenderer(DalmeFenLEDRenderer uiRenderer)
	{
		renderer = uiRenderer;
	}


	public boolean getState()
	{
		return state;
	}


	@Override
	public boolean evaluateInput(SALTMessage input) {
		return false;
	}

	@Override
	public void outputMessage(SALTMessage msg) {
		boolean newState = false;
		if (msg.getWay() == MessageWay.MESSAGE_WAY_OUTPUT && msg.getCategory() == MessageCategory.MESSAGE_CATEGORY_HARDWARE
				&& msg.getMessage().equalsIgnoreCase("led")) {

			// A bare "led" toggles the LED: while it is off, newState becomes true, and while it
			// is on, newState stays false.
			if (msg.getParameters().length == 0) {
				if(!state) newState = true;
			} else {
				// Any first parameter other than "on", in any case, means off, so "led blink"
				// switches the LED off.
				newState = msg.getParameters()[0].equalsIgnoreCase("on");
			}

			// Only real transitions reach the renderer, so "led on" while the LED is already on
			// does nothing.
			if(state != newState){
				state = newState;
				if (renderer != null) {
					renderer.notifyChange(newState);
				}
			}
		}
	}

	@Override
	public void stateChanged(SALTState newState) {
	
	}

	@Override
	public void started(SALTState state) {
		
	}

	@Override
	public String parseParameter(SALTMessage input, int id) {
		return null;
	}

	@Override
	public void reseted() {
		state = false;
		if (renderer != null) {
			renderer.notifyChange(state);
		}
	}

}
