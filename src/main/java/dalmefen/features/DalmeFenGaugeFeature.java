/*
 * Keeps an integer gauge level that is set by outbound hardware "value" messages and passes each
 * change to an optional UI renderer. outputMessage reads the first parameter, or uses 50 when
 * there is none, and notifies only when the level differs from the stored one. reseted puts the
 * level back to 50 and always notifies. The feature never claims an input.
 */
package dalmefen.features;

import dalmefen.DalmeFenFeature;
import dalmefen.FeatureID;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTState;

@FeatureID("gauge")
public class DalmeFenGaugeFeature implements DalmeFenFeature {
	
	/**
	 * Callback registered through setRenderer that receives the new level.
	 */
	public interface DalmeFenGaugeRenderer
	{
		void notifyChange(int value);
	}
	
	private DalmeFenGaugeRenderer renderer;
	private int value;
	
	public void setRenderer(DalmeFenGaugeRenderer uiRenderer)
	{
		renderer = uiRenderer;
	}

	
	public int getValue()
	{
		return value;
	}
	
	
	@Override
	public boolean evaluateInput(SALTMessage input) {
		return false;
	}

	@Override
	public void outputMessage(SALTMessage msg) {
		if (msg.getWay() == MessageWay.MESSAGE_WAY_OUTPUT && msg.getCategory() == MessageCategory.MESSAGE_CATEGORY_HARDWARE
				&& msg.getMessage().equalsIgnoreCase("value"))
		{
			int newValue;

			// For example, a bare "value" sets 50, "value 30" sets 30, and "value abc" returns
			// early so the level stays as it was.
			if (msg.getParameters().length == 0) {
				newValue = 50;
			} else {
				try {
					newValue = Integer.valueOf(msg.getParameters()[0]);
				} catch (NumberFormatException e) {
					return;
				}
			}

			// A repeated identical value is dropped, so the renderer only hears about real
			// changes.
			if(value != newValue)
			{
				value = newValue;
				if (renderer != null) {
					System.out.println("Feature send a value to the renderer "+value);
					renderer.notifyChange(newValue);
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
		// Unlike outputMessage, a reset notifies the renderer even when the level is already 50.
		value = 50;
		if (renderer != null) {
			renderer.notifyChange(value);
		}
	}

}
