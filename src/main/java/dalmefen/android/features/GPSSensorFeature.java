package dalmefen.android.features;

import dalmefen.DalmeFenFeature;
import dalmefen.DalmeFenLogic;
import dalmefen.FeatureID;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTState;

/**
 * GPS of the phone. Each location becomes a "gps(lat, lon, alt)" input.
 */
@FeatureID("gps")
public class GPSSensorFeature implements DalmeFenFeature {

	private DalmeFenLogic fst;

	public GPSSensorFeature(DalmeFenLogic fstParam) {
		fst = fstParam;
	}

	/**
	 * Called on each new location.
	 * 
	 * @param latitude
	 *            the latitude, in degrees
	 * @param longitude
	 *            the longitude, in degrees
	 * @param altitude
	 *            the altitude, in metres
	 */
	public void onPositionChanged(double latitude, double longitude, double altitude) {
		String[] params = { String.valueOf(latitude), String.valueOf(longitude), String.valueOf(altitude) };
		SALTMessage msg = new SALTMessage(MessageWay.MESSAGE_WAY_INPUT, MessageCategory.MESSAGE_CATEGORY_HARDWARE, "gps", params);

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
