/*
 * Binds one device instance to XMPP. It publishes the logic's external outputs to a pubsub node,
 * turns events from subscribed nodes into inbound external messages, and answers REST-style
 * requests on its URL. setXMPPInfos fixes the name and the owner's bare JID. setPubSub must run
 * before publishing or observing can work, and GET reads the pubsub URI it stores. An owner's PUT
 * loads rules, subscribes to the listed nodes and starts the logic at the initial state. DELETE
 * resets the logic, and reseted unsubscribes this listener.
 */
package dalmefen.xmpp;

import dalmefen.DalmeFenFeature;
import dalmefen.DalmeFenLogic;
import dalmefen.FeatureID;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTRule;
import salt.SALTState;
import salt.serialization.XmlPullParsing;

public class DalmeFenXMPPHandler implements DalmeFenFeature, RequestHandler, SubscriptionManager.MessageEventListener {
	
	private SubscriptionManager pubsubManager;
	private URI pubsubURI;
	/**
	 * Bare JID of the owner. Null lets any JID discover, configure and reset the instance.
	 */
	private String ownerJID = null;
	private String name = null;
	private DalmeFenLogic fst;
	
	public DalmeFenXMPPHandler(DalmeFenLogic fstParam)
	{
		fst = fstParam;
	}

	public void setXMPPInfos(String name, String ownerJID)
	{
		this.name = name;
		// The resource part is stripped, so "user@host/phone" and "user@host/desk" both match
		// owner "user@host".
		this.ownerJID = StringUtils.parseBareAddress(ownerJID);
	}
	
	
	@Override
	public void setPubSub(XMPPConnection connection, URI host)
	{
		// Only the pubsub scheme is set up. For any other scheme pubsubManager stays null, so
		// publishing and observing silently do nothing.
		if(host.getScheme().equals(RequestDispatcher.XMPPPUBSUB_SCHEME))
		{
			pubsubManager = SubscriptionManager.getInstanceFor(connection);
			pubsubManager.createNode(host);
			pubsubURI = host;
		}
	}
	
	
	@Override
	public boolean evaluateInput(SALTMessage input) {
		return false;
	}

	@Override
	public void outputMessage(SALTMessage msg) {
		// Only external-category outputs are published. Hardware outputs are left to the hardware
		// features.
		if(msg.getWay() == MessageWay.MESSAGE_WAY_OUTPUT && msg.getCategory() == MessageCategory.MESSAGE_CATEGORY_EXTERNAL)
		{
			if(pubsubManager != null)
			{
				XmppMessageExtension payload = new XmppMessageExtension();
				payload.setName(msg.getMessage());
				payload.setParams(msg.getParameters());
				pubsubManager.publishNode(pubsubURI, payload);
			}
		}
	}

	@Override
	public void stateChanged(SALTState newState) {
		
	}

	@Override
	public String parseParameter(SALTMessage input, int id) {
		return null;
	}

	@Override
	public XmppRest treatRequest(XmppRest request) {
		XmppRest result = new XmppRest();
		if(request.getMethod().equalsIgnoreCase("GET"))
		{
			result.setResult(200, "OK");
			XmlPullParsing.XmlNodeDescription<XmlPubSubNode> node = new XmlPullParsing.XmlNodeDescription<XmlPubSubNode>();
			node.name = name;
			node.network = new XmlPubSubNode();
			node.network.server = pubsubURI.getHost();
			// Drops the leading slash, e.g. path "/devices/lamp" gives node "devices/lamp". This
			// is the inverse of the "/" added when observing.
			node.network.node = pubsubURI.getPath().substring(1);
			// The advertised features are the FeatureID values of the logic's behaviour classes.
			for(Class<? extends DalmeFenFeature> clss : fst.getBehaviours())
			{
				FeatureID feat = clss.getAnnotation(FeatureID.class);
				if(feat != null)
				{
					node.features.add(feat.value());
				}
			}
			result.setBody(XmlPullParsing.xmlizeNodeDescription(node, new XmlPubSubNode.XMPPAddressHandler()));
		}
		else if(request.getMethod().equalsIgnoreCase("POST"))
		{
			result.setResult(405, "Method not allowed");
			result.setError(new XMPPError(XMPPError.Condition.not_allowed));
		}
		else if(request.getMethod().equalsIgnoreCase("DELETE"))
		{
			// When no owner is set, anyone may reset the instance.
			if(ownerJID != null && !ownerJID.equals(StringUtils.parseBareAddress(request.getFrom())))
			{
				result.setResult(403, "Forbidden");
				result.setError(new XMPPError(XMPPError.Condition.forbidden));
			}
			else
			{
				// Only resets the logic. Removing the URL mapping is done through the factory's
				// DELETE.
				fst.reset();
				result.setResult(204, "No Content");
			}
		}
		else if(request.getMethod().equalsIgnoreCase("PUT"))
		{
			if(ownerJID != null && !ownerJID.equals(StringUtils.parseBareAddress(request.getFrom())))
			{
				result.setResult(403, "Forbidden");
				result.setError(new XMPPError(XMPPError.Condition.forbidden));
			}
			else
			{
				XmlPullParser xpp = XmlParserProvider.getParser();
				XmlPullParsing.XmlNodeConfiguration<List<XmlPubSubNode>> config;
				try
				{
					try {
						xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
					} catch (XmlPullParserException e) {
						throw new Exception();
					}
					xpp.setInput(new StringReader(request.getBody()));
					while(true)
					{
						int ev = xpp.next();
						if(ev == XmlPullParser.START_TAG)
							break;
						if(ev == XmlPullParser.END_DOCUMENT)
							throw new Exception();
					}
					// The observer handler reads the network part as the list of pubsub nodes
					// whose events feed this instance.
					config = XmlPullParsing.parseNodeConfiguration(xpp, new XmlPubSubNode.XMPPObserverHandler());
		
					// The order is reset, rules, subscriptions, then start, so the logic starts
					// only once the whole configuration is in place.
					fst.reset();
					for(SALTRule r: config.rules)
						fst.addRule(r);
					for(XmlPubSubNode out : config.networkConfiguration)
					{
						try
						{
							// Rebuilds a pubsub URI from server and node, with path "/"+node.
							// Entries that form a malformed URI are skipped.
							observe(new URI(RequestDispatcher.XMPPPUBSUB_SCHEME, out.server, "/"+out.node, null));
						}
						catch(URISyntaxException e) {}
					}
					fst.start(new SALTState(config.initial));
					result.setResult(204, "No Content");
				}
				catch(Exception e)
				{
					// A subscription failure rethrown by observe also ends here as bad_request,
					// after the rules were already added.
					result.setError(new XMPPError(XMPPError.Condition.bad_request));
				}
			}
		}
		else
		{
			result.setError(new XMPPError(XMPPError.Condition.bad_request, "Invalid method"));
		}
		return result;
	}
	@Override
	public String getDescription() {
		return "DalmeFen";
	}

	public void observe(URI pubsubNode)
	{
		if(pubsubManager != null)
		{
			try {
				// Registers this object, so the node's events arrive in messageReceived.
				pubsubManager.subscribe(pubsubNode, this);
			} catch (XMPPException e) {
				// The configuration fails rather than never receiving that node's events
				throw new RuntimeException(e);
			}
		}
	}
	
	@Override
	public void messageReceived(XmppMessageExtension message) {
		// Events from every observed node become the same kind of inbound external message,
		// carrying only the name and parameters.
		SALTMessage msg = new SALTMessage(MessageWay.MESSAGE_WAY_INPUT, MessageCategory.MESSAGE_CATEGORY_EXTERNAL, message.getName(), message.getParams());
		
		fst.inputMessage(msg);
	}
	
	
	@Override
	public boolean discoverable(String jid) {
		// Used by the factory's DELETE as its ownership check.
		return ownerJID == null || ownerJID.equals(StringUtils.parseBareAddress(jid));
	}

	@Override
	public Set<String> interestedParties() {
		// Only the owner is reported. The result is null when the instance has no owner.
		return (ownerJID != null) ? Collections.singleton(ownerJID) : null;
	}

	@Override
	public void started(SALTState state) {

	}

	@Override
	public void reseted() {
		// Unsubscribes this listener. The pubsub node created in setPubSub is left in place.
		if(pubsubManager != null)
			pubsubManager.unsubscribe(this);
	}
}
