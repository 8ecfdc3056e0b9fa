/*
 * Holds a pubsub server and node pair, plus two handlers that read and write such pairs as XML
 * configuration attributes. One handler handles a single address given as attributes of the
 * current element. The other builds a list from repeated observe elements. Parsing fills the
 * object from initNodeConfiguration, and finalizeConfiguration decides what is kept; writing emits
 * the same attribute names with escaped values.
 */
package dalmefen.xmpp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import salt.serialization.XmlNetworkConfigurationHandler;
import salt.serialization.XmlUtils;

public class XmlPubSubNode {
	public String server;
	public String node;
	
	public static class XMPPAddressHandler implements XmlNetworkConfigurationHandler<XmlPubSubNode> {

		@Override
		public XmlPubSubNode initNodeConfiguration() {
			return new XmlPubSubNode();
		}

		@Override
		public void parseNetworkConfiguration( XmlPullParser parser, XmlPubSubNode configuration ) 
		throws XmlPullParserException, IOException {
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				if (parser.getAttributeName(i).equals("server")) {
					configuration.server = parser.getAttributeValue(i);
				} else if (parser.getAttributeName(i).equals("node")) {
					configuration.node = parser.getAttributeValue(i);
				}
			}
			// Fails only when exactly one of the two is set. With neither set, parsing passes and
			// finalizeConfiguration then returns null.
			if (configuration.node == null ^ configuration.server == null) {
				throw new XmlPullParserException("NODE or SERVER is missing");
			}
		}

		@Override
		public String xmlizeNetworkConfiguration(XmlPubSubNode configuration) {
			if (configuration == null) {
				return null;
			}
			StringBuilder stb = new StringBuilder();
		    // Writes only the attribute text, with no enclosing element, matching how parsing
		    // reads attributes of the current element.
		    stb.append("server=\"").append(XmlUtils.escapeXML(configuration.server)).append("\"");
	    	stb.append(" node=\"").append(XmlUtils.escapeXML(configuration.node)).append("\"");
			return stb.toString();
		}

		@Override
		public XmlPubSubNode finalizeConfiguration(XmlPubSubNode configuration) {
			return (configuration.node == null)? null : configuration;
		}
	}
	
	public static class XMPPObserverHandler implements XmlNetworkConfigurationHandler<List<XmlPubSubNode>> {

		@Override
		public List<XmlPubSubNode> initNodeConfiguration() {
			return new ArrayList<XmlPubSubNode>();
		}

		@Override
		public void parseNetworkConfiguration(XmlPullParser parser,
				List<XmlPubSubNode> configuration) throws XmlPullParserException,
				IOException {
				
				// Called for each parser event. Anything other than an observe start tag is
				// ignored, and an observe element lacking server or node is skipped without error.
				if (!(	parser.getEventType() == XmlPullParser.START_TAG
						&&
						parser.getName().equals("observe")
				)) {
					return;
				}
				
				String server = null;
				String node = null;
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					if (parser.getAttributeName(i).equals("server")) {
						server = parser.getAttributeValue(i);
					} else if (parser.getAttributeName(i).equals("node")) {
						node = parser.getAttributeValue(i);
					}
				}
				if (server != null && node != null) {
					XmlPubSubNode pubsubNode = new XmlPubSubNode();
					pubsubNode.server = server;
					pubsubNode.node = node;
					configuration.add(pubsubNode);
				}
		}

		@Override
		public String xmlizeNetworkConfiguration(
				List<XmlPubSubNode> configuration) {
			StringBuilder stb = new StringBuilder();
			for (XmlPubSubNode pubsub : configuration) {
				// Each entry becomes a self-closing observe element, the form the parser above
				// accepts.
				stb.append("<observe server=\"").append(XmlUtils.escapeXML(pubsub.server)).append("\"");
		    	stb.append(" node=\"").append(XmlUtils.escapeXML(pubsub.node)).append("\"/>");
			}
			return stb.toString();
		}

		@Override
		public List<XmlPubSubNode> finalizeConfiguration(
				List<XmlPubSubNode> configuration) {
			return configuration;
		}
	}
}
