/*
 * Checks that each XML form reads back what it writes and rejects malformed fragments: the
 * DOM-based FST description, the pull-parsed node configuration and node description, XmlUtils
 * escaping and the REST IQ payload. Each test builds an object, serializes it, parses the text
 * again and compares fields; rules are compared through CompactParsingTest's texts. Then it feeds
 * broken fragments and expects a specific exception type. The pull and sax helpers hand each
 * parser its input in the state the parser expects.
 */
package salt.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static salt.serialization.CompactParsingTest.rules;
import static salt.serialization.CompactParsingTest.texts;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import dalmefen.xmpp.XmlParserProvider;
import dalmefen.xmpp.XmlPubSubNode;
import dalmefen.xmpp.XmppRest;
import salt.serialization.XmlPullParsing.XmlNodeConfiguration;
import salt.serialization.XmlPullParsing.XmlNodeDescription;
import salt.serialization.XmlSAXParsing.InvalidDataException;
import salt.serialization.XmlSAXParsing.XmlFSTDescription;

/**
 * Each XML form reads back what it writes, and rejects what its rules reject.
 */
public class XmlFormsTest {

	/** The parser on the first start tag, as the XMPP handlers set it. */
	static XmlPullParser pull(String xml) throws Exception {
		XmlPullParser parser = XmlParserProvider.getParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(xml));
		// Moves past the prolog so the parser sits on the root start tag, where the parse methods
		// begin reading.
		parser.nextTag();
		return parser;
	}

	static XmlFSTDescription sax(String xml) throws Exception {
		// The whole string is parsed to a DOM first, and only the root element is passed on.
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		return XmlSAXParsing.parseXmlFSTDescription(root);
	}

	/**
	 * Wraps the given input body and output fragments in a rule whose input state is a; rule("",
	 * "") yields an input with no message and no output.
	 */
	static String rule(String input, String output) {
		return "<rule><input state=\"a\">" + input + "</input>" + output + "</rule>";
	}

	@Test
	public void saxDescription() throws Exception {
		XmlFSTDescription description = new XmlFSTDescription();
		// The ampersand makes the round trip depend on escaping when writing and unescaping when
		// reading.
		description.initialState = "a&b";
		description.features = new HashSet<String>(Arrays.asList("led", "cpu"));
		description.rules = rules("a&b", "c");
		XmlFSTDescription back = sax(XmlSAXParsing.xmlizeFSTDescription(description));
		assertEquals("a&b", back.initialState);
		assertEquals(description.features, back.features);
		assertEquals(texts(description.rules), texts(back.rules));

		String output = "<output state=\"b\"/>";
		// Rejected in turn: no message and no output, two outputs, an input without state, an
		// unknown category, a message without name, and two messages in one input.
		for (String bad : new String[] {rule("", ""), rule("", output + output), "<rule><input/>" + output + "</rule>",
				rule("<message name=\"x\" category=\"other\"/>", output), rule("<message category=\"logic\"/>", output),
				rule("<message name=\"x\" category=\"logic\"/><message name=\"y\" category=\"logic\"/>", output)})
			assertThrows(bad, InvalidDataException.class, () -> sax("<node state=\"a\">" + bad + "</node>"));
	}

	@Test
	public void pullConfigurationAndDescription() throws Exception {
		// The same handler writes and reads back the network part of the configuration.
		XmlPubSubNode.XMPPObserverHandler observers = new XmlPubSubNode.XMPPObserverHandler();
		XmlNodeConfiguration<List<XmlPubSubNode>> config = new XmlNodeConfiguration<List<XmlPubSubNode>>();
		config.initial = "a";
		config.rules = rules("a", "b&c");
		XmlPubSubNode observed = new XmlPubSubNode();
		observed.server = "pubsub.localhost";
		observed.node = "u@localhost/r/lamp";
		config.networkConfiguration = Collections.singletonList(observed);
		XmlNodeConfiguration<List<XmlPubSubNode>> back = XmlPullParsing.parseNodeConfiguration(pull(XmlPullParsing.xmlizeNodeConfiguration(config, observers)), observers);
		assertEquals("a", back.initial);
		assertEquals(texts(config.rules), texts(back.rules));
		assertEquals(1, back.networkConfiguration.size());
		assertEquals("pubsub.localhost", back.networkConfiguration.get(0).server);
		assertEquals("u@localhost/r/lamp", back.networkConfiguration.get(0).node);

		String output = "<output state=\"b\"/>";
		// The pull parser rejects a rule with no input, a rule with two inputs and an input with
		// two messages.
		for (String bad : new String[] {"<rule>" + output + "</rule>", "<rule><input state=\"a\"/><input state=\"a\"/></rule>",
				rule("<message name=\"x\" category=\"logic\"/><message name=\"y\" category=\"logic\"/>", output)})
			assertThrows(bad, XmlPullParserException.class, () -> XmlPullParsing.parseNodeConfiguration(pull("<configuration initial=\"a\">" + bad + "</configuration>"), observers));
		// A message with no category fails with a RuntimeException; XmlPullParserException is not
		// required here.
		assertThrows(RuntimeException.class, () -> XmlPullParsing.parseNodeConfiguration(pull("<configuration>" + rule("<message name=\"x\"/>", output) + "</configuration>"), observers));
		// A root element other than configuration is rejected.
		assertThrows(XmlPullParserException.class, () -> XmlPullParsing.parseNodeConfiguration(pull("<dalmefen/>"), observers));

		XmlPubSubNode.XMPPAddressHandler address = new XmlPubSubNode.XMPPAddressHandler();
		// A configuration, as a description, keeps what its handler finalizes: no address here
		assertNull(XmlPullParsing.parseNodeConfiguration(pull("<configuration initial=\"a\"/>"), address).networkConfiguration);
		XmlNodeDescription<XmlPubSubNode> node = new XmlNodeDescription<XmlPubSubNode>();
		// Angle brackets in the name check escaping through the round trip.
		node.name = "lamp <1>";
		node.network = observed;
		node.features.addAll(Arrays.asList("led", "button"));
		XmlNodeDescription<XmlPubSubNode> nodeBack = XmlPullParsing.parseNodeDescription(pull(XmlPullParsing.xmlizeNodeDescription(node, address)), address);
		assertEquals("lamp <1>", nodeBack.name);
		assertEquals("pubsub.localhost", nodeBack.network.server);
		assertEquals("u@localhost/r/lamp", nodeBack.network.node);
		assertEquals(node.features, nodeBack.features);

		// Rejected: a dalmefen element with no attributes, one with a name and server but no node,
		// and a root element of the wrong name.
		for (String bad : new String[] {"<dalmefen/>", "<dalmefen name=\"n\" server=\"s\"/>", "<node name=\"n\"/>"})
			assertThrows(bad, XmlPullParserException.class, () -> XmlPullParsing.parseNodeDescription(pull(bad), address));
	}

	@Test
	public void xmlUtils() {
		// Contains all five escaped characters plus a surrogate pair, which must pass through
		// unchanged.
		String text = "a<b>&\"c'\uD83D\uDE00";
		assertEquals("a&lt;b&gt;&amp;&quot;c&apos;\uD83D\uDE00", XmlUtils.escapeXML(text));
		assertEquals(text, XmlUtils.unescapeXML(XmlUtils.escapeXML(text)));
		// Unescaping runs once, so &amp;lt; becomes &lt; and not <; unknown entities stay as
		// written.
		assertEquals("&lt; &unknown;", XmlUtils.unescapeXML("&amp;lt; &unknown;"));
		assertNull(XmlUtils.escapeXML(null));
	}

	@Test
	public void xmppRest() throws Exception {
		XmppRest.Provider provider = new XmppRest.Provider();
		XmppRest query = new XmppRest();
		query.setQuery("PUT", "lamp");
		query.setHeader("Content-Type", "text/xml");
		// The body already holds an entity and must come back identical.
		query.setBody("<dalmefen name=\"a&amp;b\"/>");
		XmppRest back = (XmppRest) provider.parseIQ(pull(query.getChildElementXML()));
		assertEquals("PUT", back.getMethod());
		assertEquals("lamp", back.getResource());
		assertEquals(query.getHeaders(), back.getHeaders());
		assertEquals(query.getBody(), back.getBody());

		XmppRest result = new XmppRest();
		// The message holds angle brackets; a result carries no body, so the parsed body is null.
		result.setResult(404, "Not <Found>");
		back = (XmppRest) provider.parseIQ(pull(result.getChildElementXML()));
		assertEquals(404, back.getStatus());
		assertEquals("Not <Found>", back.getMessage());
		assertNull(back.getBody());

		// The namespace is added to each fragment; a query with only a method, status 600 and a
		// non-numeric status must each throw.
		for (String bad : new String[] {"<query method=\"GET\"/>", "<result status=\"600\"/>", "<result status=\"ok\"/>"})
			assertThrows(bad, Exception.class, () -> provider.parseIQ(pull(bad.replace("/>", " xmlns=\"urn:xmpp:rest:0\"/>"))));
		// An unrecognized element in the REST namespace gives null without throwing.
		assertNull(provider.parseIQ(pull("<other xmlns=\"urn:xmpp:rest:0\"/>")));
	}
}
