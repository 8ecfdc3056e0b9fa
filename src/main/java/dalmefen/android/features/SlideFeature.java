package dalmefen.android.features;

import dalmefen.DalmeFenFeature;
import dalmefen.DalmeFenLogic;
import dalmefen.FeatureID;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTState;

/**
 * A slide: a moved position becomes a "slide(pos)" input, and a "slide(pos)" output moves it.
 */
@FeatureID("slide")
public class SlideFeature implements DalmeFenFeature {

	public interface SlideRenderer {
		void notifyChange(int pos);
	}

	private SlideRenderer renderer;

	private DalmeFenLogic fst;

	private int position;

	public SlideFeature(DalmeFenLogic fstParam) {
		fst = fstParam;
	}

	public void setRenderer(SlideRenderer uiRenderer) {
		renderer = uiRenderer;
	}

	/**
	 * Called when the slide's widget shows a new position. The position a renderer was just told
	 * of comes back here too, and sends nothing.
	 * 
	 * @param pos
	 *            the new position
	 */
	public void onPositionChanged(int pos) {
		if (position != pos) {
			position = pos;
			String[] params = { String.valueOf(pos) };
			SALTMessage msg = new SALTMessage(MessageWay.MESSAGE_WAY_INPUT, MessageCategory.MESSAGE_CATEGORY_HARDWARE, "slide", params);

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
				&& msg.getMessage().equalsIgnoreCase("slide") && msg.getParameters().length == 1) {
			int newPosition;
			try {
				newPosition = Integer.parseInt(msg.getParameters()[0]);
			} catch (NumberFormatException e) {
				return;
			}

			if (position != newPosition) {
				position = newPosition;
				if (renderer != null) {
					renderer.notifyChange(newPosition);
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
		position = 0;
		if (renderer != null) {
			renderer.notifyChange(position);
		}
	}
}
