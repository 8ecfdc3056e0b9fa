package salt.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTRule;
import salt.SALTState;
import salt.serialization.CompactParsing.CompactNodeConfiguration;

/**
 * The compact encoding of a configuration and of external messages.
 */
public class CompactParsingTest {

	static SALTMessage msg(MessageWay way, MessageCategory cat, String name, String... params) {
		return new SALTMessage(way, cat, name, params);
	}

	static List<SALTRule> rules(String a, String b) {
		MessageWay in = MessageWay.MESSAGE_WAY_INPUT, out = MessageWay.MESSAGE_WAY_OUTPUT;
		return new ArrayList<SALTRule>(Arrays.asList(
			new SALTRule(new SALTState(a), null, new SALTState(b), new SALTMessage[] {msg(out, MessageCategory.MESSAGE_CATEGORY_LOGIC, "=", "r1", "0")}),
			new SALTRule(new SALTState(b), msg(in, MessageCategory.MESSAGE_CATEGORY_HARDWARE, "push"), new SALTState(a),
				new SALTMessage[] {msg(out, MessageCategory.MESSAGE_CATEGORY_HARDWARE, "led", "on"), msg(out, MessageCategory.MESSAGE_CATEGORY_EXTERNAL, "lit", "a\"&'<b>")}),
			new SALTRule(new SALTState(b), msg(in, MessageCategory.MESSAGE_CATEGORY_LOGIC, ">", "r1", "9"), new SALTState(b), null)));
	}

	/** Rules as sorted texts: toString shows parameters, which equals ignores outside LOGIC. */
	static List<String> texts(List<SALTRule> rules) {
		List<String> texts = new ArrayList<String>();
		for (SALTRule rule : rules) texts.add(rule.toString());
		Collections.sort(texts);
		return texts;
	}

	@Test
	public void configurationRoundTrip() {
		CompactNodeConfiguration config = new CompactNodeConfiguration();
		config.initial = new SALTState("idle");
		config.rules = rules("idle", "run");
		byte[] data = CompactParsing.createConfiguration(config);

		// States come back named by their ids, the initial state being 0
		CompactNodeConfiguration back = CompactParsing.parseConfiguration(data);
		assertEquals("0", back.initial.get());
		assertEquals(texts(rules("0", "1")), texts(back.rules));

		// Empty, and cut anywhere, including between two strings of the table
		for (int length = 0; length < data.length; length++)
			assertNull("cut at " + length, CompactParsing.parseConfiguration(Arrays.copyOf(data, length)));
	}

	@Test
	public void externalMessagesRoundTrip() {
		char[] tooLong = new char[256];
		Arrays.fill(tooLong, 'x');
		MessageWay out = MessageWay.MESSAGE_WAY_OUTPUT;
		MessageCategory ext = MessageCategory.MESSAGE_CATEGORY_EXTERNAL;
		byte[] data = CompactParsing.createExternalMessages(new SALTMessage[] {
			msg(out, ext, "toggled", "on", ""), msg(out, ext, "big", new String(tooLong)), msg(out, ext, "reset")});

		// The message that does not fit is skipped; the others come back as external inputs
		assertEquals("[ie/toggled(on, ), ie/reset()]", Arrays.toString(CompactParsing.parseExternalMessages(data)));
		assertEquals(0, CompactParsing.parseExternalMessages(new byte[0]).length);
		assertNull(CompactParsing.parseExternalMessages(Arrays.copyOf(data, data.length - 1)));
	}
}
