/*
 * Runs SerializationTest's main with standard output captured and checks the printed lines, once
 * with no arguments and once with the toggle example file as argument.
 */
package salt.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The SerializationTest command, without arguments and with the README's example.
 */
public class SerializationMainTest {

	/**
	 * Swaps System.out for an auto-flushing buffer and restores it in the finally block, so a
	 * throwing main still leaves output intact; the text is split on any line break sequence.
	 */
	private static String[] run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			SerializationTest.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString().split("\\R");
	}

	@Test
	public void printsRoundTrips() throws Exception {
		// Rules block length, total length, bytes, then the decoded initial state and rules
		String[] lines = run();
		assertEquals(5, lines.length);
		// The bytes line has four characters for each unit counted on the line before, so a count
		// of 12 means 48 characters.
		assertEquals(4 * Integer.parseInt(lines[1]), lines[2].length());
		assertEquals("0", lines[3]);
		assertTrue(lines[4].contains("0 -- ie/push() -> [oh/led(on), oe/push()] -> 1"));
		assertTrue(lines[4].contains("1 -- ie/push() -> [oh/led(off), oe/push()] -> 0"));

		lines = run("examples/toggle.xml");
		assertEquals(4, lines.length);
		// With a file argument the first line becomes a ratio such as 12 / 48 = 25%, and the
		// output has one line fewer, so the initial state and rules sit at indexes 2 and 3.
		assertTrue(lines[0].matches("\\d+ / \\d+ = \\d+%"));
		assertEquals("0", lines[2]);
		assertTrue(lines[3].contains("0 -- ih/push() -> [oh/led(on), ol/+=(r0, 1), oh/message(r0), oe/toggled(on)] -> 1"));
		assertTrue(lines[3].contains("1 -- ih/push() -> [oh/led(off), oe/toggled(off)] -> 0"));
		assertTrue(lines[3].contains("1 -- il/>=(r0, 10) -> [ol/=(r0, 0)] -> 1"));
	}
}
