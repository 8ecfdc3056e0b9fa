/*
 * Command-line check of CompactParsing. With no arguments it encodes and decodes a built-in
 * two-state toggle configuration; otherwise it does the same for each named XML file, reading it
 * into a DOM and converting it through XmlSAXParsing. For each configuration it prints the
 * rule-block length, a size figure, a hex dump, and the decoded initial state and rules.
 */
package salt.serialization;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import salt.SALTMessage;
import salt.SALTRule;
import salt.SALTState;

public class SerializationTest {
	public static void main(String[] args) throws Exception {
		if(args.length == 0) {
			// Two rules toggle between "off" and "on" on an external "push". Each rule sends a
			// hardware "led" message carrying the new state and forwards "push".
			CompactParsing.CompactNodeConfiguration config = new CompactParsing.CompactNodeConfiguration();
			config.initial = new SALTState("off");
			config.rules = new ArrayList<SALTRule>();
			config.rules.add(new SALTRule(new SALTState("off"), new SALTMessage(SALTMessage.MessageWay.MESSAGE_WAY_INPUT, SALTMessage.MessageCategory.MESSAGE_CATEGORY_EXTERNAL, "push", null), new SALTState("on"), new SALTMessage[] {new SALTMessage(SALTMessage.MessageWay.MESSAGE_WAY_OUTPUT, SALTMessage.MessageCategory.MESSAGE_CATEGORY_HARDWARE, "led", new String[] {"on"}), new SALTMessage(SALTMessage.MessageWay.MESSAGE_WAY_OUTPUT, SALTMessage.MessageCategory.MESSAGE_CATEGORY_EXTERNAL, "push", null)}));
			config.rules.add(new SALTRule(new SALTState("on"), new SALTMessage(SALTMessage.MessageWay.MESSAGE_WAY_INPUT, SALTMessage.MessageCategory.MESSAGE_CATEGORY_EXTERNAL, "push", null), new SALTState("off"), new SALTMessage[] {new SALTMessage(SALTMessage.MessageWay.MESSAGE_WAY_OUTPUT, SALTMessage.MessageCategory.MESSAGE_CATEGORY_HARDWARE, "led", new String[] {"off"}), new SALTMessage(SALTMessage.MessageWay.MESSAGE_WAY_OUTPUT, SALTMessage.MessageCategory.MESSAGE_CATEGORY_EXTERNAL, "push", null)}));
			byte[] buffer = CompactParsing.createConfiguration(config);
			// Bytes 1 and 2 follow the marker and hold the rule-block length big-endian, so 0x00
			// and 0x2A give 42.
			System.out.println(Integer.toString((buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF)));
			System.out.println(buffer.length);
			System.out.println(dumpBytes(buffer));
			config = CompactParsing.parseConfiguration(buffer);
			System.out.println(config.initial.get());
			System.out.println(config.rules.toString());
		}
		else {
			for(int i = 0; i < args.length; i++) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// External general and parameter entities are switched off, and entity references
				// are not expanded, so the parse reads only the named file.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(args[i]);
				Element parent = doc.getDocumentElement();
				XmlSAXParsing.XmlFSTDescription description = XmlSAXParsing.parseXmlFSTDescription(parent);
				CompactParsing.CompactNodeConfiguration config = new CompactParsing.CompactNodeConfiguration();
				config.initial = new SALTState(description.initialState);
				config.rules = description.rules;
				byte[] buffer = CompactParsing.createConfiguration(config);
				// Same big-endian length as in the built-in case, read from the two bytes after
				// the marker.
				int length = (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF);
				// Prints the block size against the total with an integer percentage; for example,
				// 42 of 60 bytes prints "42 / 60 = 70%".
				System.out.println(new StringBuilder(String.valueOf(length)).append(" / ").append(buffer.length).append(" = ").append(length * 100 / buffer.length).append("%").toString());
				System.out.println(dumpBytes(buffer));
				config = CompactParsing.parseConfiguration(buffer);
				System.out.println(config.initial.get());
				System.out.println(config.rules.toString());
			}
		}
	}
	
	/**
	 * Renders each byte as \xHH with uppercase digits. Masking before the shift keeps the sign
	 * out, so byte -1 gives 0xF0 >> 4 = 15 and then 'F', producing \xFF. A null buffer gives an
	 * empty string.
	 */
	public final static String dumpBytes(byte[] buffer) {
	    byte HEX_CHAR[] = new byte[] {
	            '0', '1', '2', '3', '4', '5', '6', '7', 
	            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	    if (buffer != null ) {
	        StringBuffer sb = new StringBuffer();
	        for( int i = 0; i < buffer.length; ++i ) {
	            sb.append("\\x")
	            .append((char)HEX_CHAR[ (buffer[i] & 0xF0) >> 4 ])
	            .append((char)HEX_CHAR[ (buffer[i] & 0x0F) ]);
	        }
	        return sb.toString();
	    }
	    else
	        return "";
	}

}
