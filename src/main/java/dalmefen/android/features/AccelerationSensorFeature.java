package dalmefen.android.features;

import dalmefen.DalmeFenFeature;
import dalmefen.DalmeFenLogic;
import dalmefen.FeatureID;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTState;

/**
 * Acceleration sensor of the phone. Each reading becomes an "acceleration(x, y, z)" input.
 */
@FeatureID("acceleration")
public class AccelerationSensorFeature implements DalmeFenFeature {

	private DalmeFenLogic fst;

	public AccelerationSensorFeature(DalmeFenLogic fstParam) {
		fst = fstParam;
	}

	/**
	 * Called on each reading of the acceleration sensor.
	 * 
	 * @param x
	 *            the acceleration along the x axis
	 * @param y
	 *            the acceleration along the y axis
	 * @param z
	 *            the acceleration along the z axis
	 */
	public void onAccelerationChanged(float x, float y, float z) {
		String[] params = { String.valueOf(x), String.valueOf(y), String.valueOf(z) };
		SALTMessage msg = new SALTMessage(MessageWay.MESSAGE_WAY_INPUT, MessageCategory.MESSAGE_CATEGORY_HARDWARE, "acceleration", params);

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
