package dalmefen;

import salt.SALTMessage;
import salt.SALTState;

/**
 * Contract for a node feature. evaluateInput reads incoming SALT messages and reports whether
 * state changed. outputMessage writes the current state back out. stateChanged, started and
 * reseted are notifications from the surrounding state machine.
 */
public interface DalmeFenFeature {
	/**
	 * Evaluates the input message to detect changes in this feature's state.
	 * 
	 * @param msg
	 *            the message to evaluate
	 * @return true if the state was changed, false otherwise
	 */
	public abstract boolean evaluateInput(SALTMessage msg);

	/**
	 * Generates a SALT message from the feature's state.
	 * 
	 * @param msg
	 *            the message where the state will be output
	 */
	public abstract void outputMessage(SALTMessage msg);

	/**
	 * This method is called when the logic enters a new state.
	 * 
	 * @param newState
	 *            the state entered
	 */
	public abstract void stateChanged(SALTState newState);

	/**
	 * Parses a feature's parameter and returns its value.
	 * 
	 * @param msg
	 *            the message to parse
	 * @param index
	 *            the index at which the parameter's key is stored
	 * @return the value of the parsed parameter
	 */
	public abstract String parseParameter(SALTMessage msg, int index);

	/**
	 * Called when a feature's status is cleared.
	 */
	void reseted();

	/**
	 * Called a feature's state starts.
	 * 
	 * @param state
	 *            the state this feature belongs to
	 */
	public void started(SALTState state);
}
