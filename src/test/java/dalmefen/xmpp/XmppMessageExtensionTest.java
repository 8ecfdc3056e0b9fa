/*
 * Checks that an XmppMessageExtension survives pubsub event parsing. Its toXML output is wrapped
 * in event, items and item elements and parsed with Smack's PacketParserUtils, after which the
 * name and params are compared. The values hold XML special characters and an empty parameter, so
 * escaping and empty text are tested.
 */
package dalmefen.xmpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.ConfigureProviderManager;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.packet.PubSubNamespace;
import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

/**
 * An external message published as a pubsub item comes back from the event notification.
 */
public class XmppMessageExtensionTest {

	@Test
	public void payloadOfAnEventItem() throws Exception {
		// Registers the providers that turn the event and its item payload into these classes.
		ConfigureProviderManager.configureProviderManager();
		XmppMessageExtension sent = new XmppMessageExtension();
		sent.setName("a<b");
		sent.setParams(new String[] {"x&\"y\"", ""});
		String ns = PubSubNamespace.EVENT.getXmlns();
		XmlPullParser parser = XmlParserProvider.getParser();
		// Namespaces must be processed for the event element to be found by its pubsub event
		// namespace.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader("<event xmlns=\"" + ns + "\"><items node=\"n\"><item id=\"1\">" + sent.toXML() + "</item></items></event>"));
		parser.nextTag();

		EventElement event = (EventElement) PacketParserUtils.parsePacketExtension("event", ns, parser);
		XmppMessageExtension received = (XmppMessageExtension) ((PayloadItem<?>) ((ItemsExtension) event.getEvent()).getItems().get(0)).getPayload();
		assertEquals("a<b", received.getName());
		assertArrayEquals(sent.getParams(), received.getParams());
	}
}
