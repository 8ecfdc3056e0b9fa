package dalmefen.android.features;

import dalmefen.DalmeFenFeature;
import dalmefen.DalmeFenLogic;
import dalmefen.FeatureID;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTState;

/**
 * A toggle button: toggling it gives a "toggle_on" or "toggle_off" input, and a "toggle(on)" or
 * "toggle(off)" output sets it.
 */
@FeatureID("toggle")
public class ToggleFeature implements DalmeFenFeature {

	public interface ToggleRenderer {
		void notifyChange(boolean state);
	}

	private ToggleRenderer renderer;

	private DalmeFenLogic fst;

	private boolean state;

	public ToggleFeature(DalmeFenLogic fstParam) {
		fst = fstParam;
	}

	public void setRenderer(ToggleRenderer uiRenderer) {
		renderer = uiRenderer;
	}

	/**
	 * Called when the toggle's widget shows a new state. The state a renderer was just told of
	 * comes back here too, and sends nothing.
	 * 
	 * @param on
	 *            true when the toggle is on
	 */
	public void toggled(boolean on) {
		if (state != on) {
			state = on;
			SALTMessage msg = new SALTMessage(MessageWay.MESSAGE_WAY_INPUT, MessageCategory.MESSAGE_CATEGORY_HARDWARE, on ? "toggle_on" : "toggle_off", null);

			fst.inputMessage(msg);
		}
	}

	@Override
	public boolean evaluateInput(SALTMessage input) {
		return false;
	}

	@Override
	public void outputMessage(SALTMessage msg) {
		if (msg.getWay() == MessageWay.MESSAGE_WAY_OUTPUT && msg.getCategory() == MessageCategory.MESSAGE_CATEGORY_HARDWARE
				&& msg.getMessage().equalsIgnoreCase("toggle") && msg.getParameters().length == 1) {
			boolean newState;
			if (msg.getParameters()[0].equalsIgnoreCase("on")) {
				newState = true;
			} else if (msg.getParameters()[0].equalsIgnoreCase("off")) {
				newState = false;
			} else {
				return;
			}

			if (state != newState) {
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
	public String parseParameter(SALTMessage input, int id) {
		return null;
	}

	@Override
	public void started(SALTState state) {
	}

	@Override
	public void reseted() {
		state = false;
		if (renderer != null) {
			renderer.notifyChange(state);
		}
	}
}
