package dalmefen.xmpp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

import salt.serialization.XmlUtils;

/**
 * External message carried as a pubsub payload:
 * <message xmlns="urn:xmpp:dalmefen:0" name="NAME"><param>P</param>...</message>.
 */
public class XmppMessageExtension implements PacketExtension {
	private static final String NAMESPACE = "urn:xmpp:dalmefen:0";
	private static final String ELEMENT = "message";

	static {
		// Registered once this class is loaded, so pubsub items carrying the element parse back
		// into an XmppMessageExtension.
		ProviderManager.getInstance().addExtensionProvider(ELEMENT, NAMESPACE, new Provider());
	}

	private String name;
	private String[] params = new String[0];

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getParams() {
		return params;
	}

	public void setParams(String[] params) {
		this.params = params;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\"");
		buf.append(" name=\"").append(XmlUtils.escapeXML(name)).append("\">");
		for (String param : params) {
			buf.append("<param>").append(XmlUtils.escapeXML(param)).append("</param>");
		}
		buf.append("</").append(ELEMENT).append(">");
		return buf.toString();
	}

	public static class Provider implements PacketExtensionProvider {

		/**
		 * The parser sits on the message start tag, and is left on its end tag.
		 */
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			XmppMessageExtension ext = new XmppMessageExtension();
			List<String> params = new ArrayList<String>();
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				if (parser.getAttributeName(i).equals("name"))
					ext.setName(parser.getAttributeValue(i));
			}
			while (true) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals("param")) {
					// nextText leaves the parser on the param end tag.
					params.add(parser.nextText());
				} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(ELEMENT)) {
					break;
				}
			}
			ext.setParams(params.toArray(new String[0]));
			return ext;
		}
	}
}
