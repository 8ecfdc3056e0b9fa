package dalmefen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTRule;
import salt.SALTRuleInput;
import salt.SALTState;

/**
 * The state machine of a node: its rules, its current state and the behaviours (features) that
 * receive its outputs and feed its inputs. The public methods are synchronized, as the UI thread,
 * the timer's thread and Smack's listener thread all call in.
 */
public class DalmeFenLogic {

	/**
	 * One instance per feature class, in the order the classes were added.
	 */
	private Map<Class<? extends DalmeFenFeature>, DalmeFenFeature> behaviours = new LinkedHashMap<Class<? extends DalmeFenFeature>, DalmeFenFeature>();

	private List<SALTRule> rules = new ArrayList<SALTRule>();

	/**
	 * Null until start, and again after reset: inputs are then ignored.
	 */
	private SALTState current = null;

	/**
	 * Adds a behaviour, built through its public (DalmeFenLogic) constructor, or else its public
	 * no-argument one. A class already added keeps its instance.
	 * 
	 * @param cls
	 *            the feature class
	 * @return the feature instance of that class
	 * @exception IllegalArgumentException
	 *                if the class cannot be instantiated that way
	 */
	public synchronized DalmeFenFeature addBehaviour(Class<? extends DalmeFenFeature> cls) {
		DalmeFenFeature feature = behaviours.get(cls);
		if (feature == null) {
			try {
				try {
					feature = cls.getConstructor(DalmeFenLogic.class).newInstance(this);
				} catch (NoSuchMethodException e) {
					feature = cls.getConstructor().newInstance();
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(e);
			}
			behaviours.put(cls, feature);
		}
		return feature;
	}

	public synchronized Set<Class<? extends DalmeFenFeature>> getBehaviours() {
		return behaviours.keySet();
	}

	public synchronized void addRule(SALTRule rule) {
		rules.add(rule);
	}

	/**
	 * Enters the initial state, tells every behaviour, then fires the automatic rules.
	 * 
	 * @param initial
	 *            the initial state
	 */
	public synchronized void start(SALTState initial) {
		current = initial;
		for (DalmeFenFeature feature : behaviours.values()) {
			feature.started(initial);
		}
		fireAutomaticRules();
	}

	/**
	 * Drops every rule and the current state, so inputs are ignored until the next start.
	 */
	public synchronized void reset() {
		rules.clear();
		current = null;
		for (DalmeFenFeature feature : behaviours.values()) {
			feature.reseted();
		}
	}

	/**
	 * Fires the first rule of the current state whose input equals the message, then the automatic
	 * rules.
	 * 
	 * @param msg
	 *            the input message
	 */
	public synchronized void inputMessage(SALTMessage msg) {
		if (current != null) {
			SALTRuleInput input = new SALTRuleInput(current, msg);
			for (SALTRule rule : rules) {
				if (rule.getInput().equals(input)) {
					fire(rule);
					fireAutomaticRules();
					break;
				}
			}
		}
	}

	/**
	 * Hands each output, its parameters replaced, to every behaviour, then enters the final state.
	 */
	private void fire(SALTRule rule) {
		for (SALTMessage output : rule.getOutput().getOutputs()) {
			SALTMessage msg = replaceParameters(output);
			for (DalmeFenFeature feature : behaviours.values()) {
				feature.outputMessage(msg);
			}
		}
		current = rule.getOutput().getFinalState();
		for (DalmeFenFeature feature : behaviours.values()) {
			feature.stateChanged(current);
		}
	}

	/**
	 * Fires, until none is left, the first rule of the current state whose input is null or is a
	 * logic condition that some behaviour evaluates to true.
	 */
	private void fireAutomaticRules() {
		SALTRule rule = automaticRule();
		while (rule != null) {
			fire(rule);
			rule = automaticRule();
		}
	}

	private SALTRule automaticRule() {
		for (SALTRule rule : rules) {
			if (rule.getInput().getInitialState().equals(current)) {
				SALTMessage input = rule.getInput().getInput();
				if (input == null) {
					return rule;
				}
				if (input.getCategory() == MessageCategory.MESSAGE_CATEGORY_LOGIC) {
					SALTMessage condition = replaceParameters(input);
					for (DalmeFenFeature feature : behaviours.values()) {
						if (feature.evaluateInput(condition)) {
							return rule;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Each parameter becomes the first non-null value a behaviour's parseParameter gives for it,
	 * or stays as it is.
	 */
	private SALTMessage replaceParameters(SALTMessage msg) {
		String[] params = msg.getParameters().clone();
		for (int i = 0; i < params.length; i++) {
			for (DalmeFenFeature feature : behaviours.values()) {
				String value = feature.parseParameter(msg, i);
				if (value != null) {
					params[i] = value;
					break;
				}
			}
		}
		return new SALTMessage(msg.getWay(), msg.getCategory(), msg.getMessage(), params);
	}
}
