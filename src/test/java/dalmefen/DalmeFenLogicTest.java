/*
 * Tests DalmeFenLogic on its own, with no device: button, LED, message, CPU and timer features are
 * added, the LED and message renderers append to lists, and rules are written as from-state,
 * input, to-state and outputs. Button clicks drive the machine, and the test checks the order of
 * LED states and message texts across a start, a reset and a second start.
 */
package dalmefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import dalmefen.features.DalmeFenButtonFeature;
import dalmefen.features.DalmeFenCPUFeature;
import dalmefen.features.DalmeFenLEDFeature;
import dalmefen.features.DalmeFenMessageFeature;
import dalmefen.features.DalmeFenTimerFeature;
import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTRule;
import salt.SALTState;

/**
 * The node's state machine through the first commit's features.
 */
public class DalmeFenLogicTest {

	static SALTMessage msg(MessageWay way, MessageCategory cat, String name, String... params) {
		return new SALTMessage(way, cat, name, params);
	}

	static SALTMessage out(MessageCategory cat, String name, String... params) {
		return msg(MessageWay.MESSAGE_WAY_OUTPUT, cat, name, params);
	}

	/**
	 * A rule with a null input fires without any input: on start, idle goes straight to off and r1
	 * becomes 0.
	 */
	static SALTRule rule(String from, SALTMessage input, String to, SALTMessage... outputs) {
		return new SALTRule(new SALTState(from), input, new SALTState(to), outputs);
	}

	@Test
	public void buttonRegistersConditionsTimerAndReset() throws Exception {
		MessageCategory hw = MessageCategory.MESSAGE_CATEGORY_HARDWARE, logic = MessageCategory.MESSAGE_CATEGORY_LOGIC;
		DalmeFenLogic fst = new DalmeFenLogic();
		DalmeFenButtonFeature button = (DalmeFenButtonFeature) fst.addBehaviour(DalmeFenButtonFeature.class);
		DalmeFenLEDFeature led = (DalmeFenLEDFeature) fst.addBehaviour(DalmeFenLEDFeature.class);
		DalmeFenMessageFeature message = (DalmeFenMessageFeature) fst.addBehaviour(DalmeFenMessageFeature.class);
		fst.addBehaviour(DalmeFenCPUFeature.class);
		fst.addBehaviour(DalmeFenTimerFeature.class);
		// Adding a feature class a second time returns the instance that is already there.
		assertSame(led, fst.addBehaviour(DalmeFenLEDFeature.class));
		List<Boolean> leds = new Vector<Boolean>();
		List<String> texts = new Vector<String>();
		led.setRenderer(state -> leds.add(state));
		message.setRenderer(text -> texts.add(text));

		SALTMessage push = msg(MessageWay.MESSAGE_WAY_INPUT, hw, "push");
		// Unparsed, ">(r1, 3)" would compare the text "r1" and hold at once
		fst.addRule(rule("idle", null, "off", out(logic, "=", "r1", "0")));
		fst.addRule(rule("off", push, "on", out(hw, "led", "on"), out(logic, "+=", "r1", "2"), out(hw, "message", "r1")));
		fst.addRule(rule("on", push, "off", out(hw, "led", "off")));
		// Trace: the first click sets r1 to 2 and shows "2", the second turns the LED off, and the
		// third sets r1 to 4 and shows "4"; 4 > 3 then moves on to full.
		fst.addRule(rule("on", msg(MessageWay.MESSAGE_WAY_INPUT, logic, ">", "r1", "3"), "full", out(hw, "message", "full"), out(hw, "timer", "0")));
		fst.addRule(rule("full", msg(MessageWay.MESSAGE_WAY_INPUT, hw, "timer"), "off", out(hw, "led", "off"), out(logic, "=", "r1", "0"), out(hw, "message", "r1")));
		button.clicked(); // not started: ignored
		fst.start(new SALTState("idle"));
		button.clicked();
		button.clicked();
		button.clicked();
		// Waits at most 250 × 20 ms = 5 s for the four texts, because the timer rule's output can
		// come after the clicks return.
		for (int i = 0; i < 250 && texts.size() < 4; i++)
			Thread.sleep(20);
		assertEquals(Arrays.asList("2", "4", "full", "0"), texts);
		assertEquals(Arrays.asList(true, false, true, false), leds);

		// As a new configuration does: input is ignored until the next start
		fst.reset();
		fst.addRule(rule("off", push, "on", out(hw, "led", "on")));
		button.clicked();
		// The reset renders the LED off and an empty message once, and the click before the next
		// start adds nothing.
		assertEquals(Arrays.asList(true, false, true, false, false), leds);
		assertEquals(Arrays.asList("2", "4", "full", "0", ""), texts);
		fst.start(new SALTState("off"));
		button.clicked();
		assertEquals(Arrays.asList(true, false, true, false, false, true), leds);
	}
}
