package dalmefen.android.features;

import dalmefen.DalmeFenFeature;
import dalmefen.DalmeFenLogic;
import dalmefen.FeatureID;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTState;

/**
 * Light sensor of the phone. Each reading becomes a "light(lux)" input.
 */
@FeatureID("light")
public class LightSensorFeature implements DalmeFenFeature {

	private DalmeFenLogic fst;

	public LightSensorFeature(DalmeFenLogic fstParam) {
		fst = fstParam;
	}

	/**
	 * Called on each reading of the light sensor.
	 * 
	 * @param lux
	 *            the ambient light level, in lux
	 */
	public void onLightChanged(float lux) {
		String[] params = { String.valueOf(lux) };
		SALTMessage msg = new SALTMessage(MessageWay.MESSAGE_WAY_INPUT, MessageCategory.MESSAGE_CATEGORY_HARDWARE, "light", params);

		fst.inputMessage(msg);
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

	@Override
	public void started(SALTState state) {
	}

	@Override
	public void reseted() {
	}
}
