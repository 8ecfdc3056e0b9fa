package dalmefen.android.features;

import dalmefen.DalmeFenFeature;
import dalmefen.DalmeFenLogic;
import dalmefen.FeatureID;

import java.util.Locale;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTState;

/**
 * A joystick: a new direction becomes an input named after it in lower case ("center_up",
 * "left_down", ...), and a click becomes a "click" input.
 */
@FeatureID("joystick")
public class JoystickFeature implements DalmeFenFeature {

	/**
	 * The directions a joystick can point to, horizontal part first.
	 */
	public enum JoystickDirection {
		CENTER_CENTER, CENTER_UP, CENTER_DOWN, RIGHT_CENTER, RIGHT_UP, RIGHT_DOWN, LEFT_CENTER, LEFT_UP, LEFT_DOWN;

		/**
		 * @return the number that stands for this direction in a Parcel
		 */
		public int getId() {
			return ordinal();
		}

		/**
		 * @param id
		 *            a number given by getId
		 * @return the direction that number stands for
		 */
		public static JoystickDirection fromId(int id) {
			return values()[id];
		}
	}

	private DalmeFenLogic fst;

	public JoystickFeature(DalmeFenLogic fstParam) {
		fst = fstParam;
	}

	/**
	 * Called when the joystick points to a new direction.
	 * 
	 * @param direction
	 *            the new direction
	 */
	public void joystickMoved(JoystickDirection direction) {
		SALTMessage msg = new SALTMessage(MessageWay.MESSAGE_WAY_INPUT, MessageCategory.MESSAGE_CATEGORY_HARDWARE, direction.name().toLowerCase(Locale.ROOT), null);

		fst.inputMessage(msg);
	}

	/**
	 * Called when the joystick is clicked.
	 */
	public void joystickClicked() {
		SALTMessage msg = new SALTMessage(MessageWay.MESSAGE_WAY_INPUT, MessageCategory.MESSAGE_CATEGORY_HARDWARE, "click", null);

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
