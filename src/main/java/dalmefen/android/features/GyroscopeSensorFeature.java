package dalmefen.android.features;

import dalmefen.DalmeFenFeature;
import dalmefen.DalmeFenLogic;
import dalmefen.FeatureID;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTState;

/**
 * Gyroscope of the phone. Each reading becomes a "gyroscope(x, y, z, norm)" input.
 */
@FeatureID("gyroscope")
public class GyroscopeSensorFeature implements DalmeFenFeature {

	private DalmeFenLogic fst;

	public GyroscopeSensorFeature(DalmeFenLogic fstParam) {
		fst = fstParam;
	}

	/**
	 * Called on each reading of the gyroscope.
	 * 
	 * @param x
	 *            the rate of rotation around the x axis
	 * @param y
	 *            the rate of rotation around the y axis
	 * @param z
	 *            the rate of rotation around the z axis
	 * @param norm
	 *            the norm computed by the caller from the three values
	 */
	public void onPositionChanged(float x, float y, float z, float norm) {
		String[] params = { String.valueOf(x), String.valueOf(y), String.valueOf(z), String.valueOf(norm) };
		SALTMessage msg = new SALTMessage(MessageWay.MESSAGE_WAY_INPUT, MessageCategory.MESSAGE_CATEGORY_HARDWARE, "gyroscope", params);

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
