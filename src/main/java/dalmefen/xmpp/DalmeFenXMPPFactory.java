/*
 * Serves the empty-named root resource of a RequestDispatcher as a REST-style endpoint over XMPP,
 * used to list features and to create or remove named instances. GET lists the FeatureID values of
 * the listener's feature classes. PUT parses a node description, keeps the listener classes whose
 * IDs were requested and asks the listener to map the new name. DELETE parses a node description,
 * checks ownership through the handler already mapped to that name, then asks the listener to
 * remove it. Everything depends on setFactoryListener: without a listener, GET and PUT answer 500
 * and DELETE answers 404 unless forbidden.
 */
package dalmefen.xmpp;

import dalmefen.DalmeFenFeature;
import dalmefen.FeatureID;
import dalmefen.xmpp.RequestDispatcher.AlreadyMappedException;

import java.io.StringReader;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.XMPPError;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import salt.serialization.XmlPullParsing;

public class DalmeFenXMPPFactory implements RequestHandler {
	
	/**
	 * Implemented by whatever creates and removes instances. An AlreadyMappedException from addURL
	 * becomes a 409 Conflict reply to PUT.
	 */
	public interface DalmeFenXMPPFactoryListener
	{
		void addURL(RequestDispatcher server, String from, String name, Set<Class<? extends DalmeFenFeature>> features) throws AlreadyMappedException;
		Set<Class<? extends DalmeFenFeature>> getFeatures();
		boolean removeURL(RequestDispatcher server, String name);
	}
	
	/**
	 * Null until setFactoryListener is called.
	 */
	DalmeFenXMPPFactoryListener listener = null;
	RequestDispatcher server;


	public DalmeFenXMPPFactory(RequestDispatcher server) throws AlreadyMappedException {
		this.server = server;
		// The empty path makes this the root handler. Any AlreadyMappedException from the
		// dispatcher propagates out of the constructor.
		server.addURL("", this);
	}

	@Override
	public String getDescription() {
		return "DalmeFen Factory";
	}

	@Override
	public void setPubSub(XMPPConnection connection, URI host) {

	}

	/**
	 * Any JID may discover the factory.
	 */
	@Override
	public boolean discoverable(String jid) {
		return true;
	}

	@Override
	public Set<String> interestedParties() {
		return null;
	}

	@Override
	public XmppRest treatRequest(XmppRest request) {
		XmppRest result = new XmppRest();
		if(request.getMethod().equalsIgnoreCase("GET"))
		{
			if(listener != null)
			{
				result.setResult(200, "OK");
				// The node has an empty name and no network part, so the body lists only feature
				// IDs, e.g. "gauge" and "led" when the listener offers those classes.
				XmlPullParsing.XmlNodeDescription<XmlPubSubNode> node = new XmlPullParsing.XmlNodeDescription<XmlPubSubNode>();
				node.name = "";
				for(Class<? extends DalmeFenFeature> clss : listener.getFeatures())
				{
					// Classes without a FeatureID annotation are left out of the listing.
					FeatureID feat = clss.getAnnotation(FeatureID.class);
					if(feat != null)
					{
						node.features.add(feat.value());
					}
				}
				result.setBody(XmlPullParsing.xmlizeNodeDescription(node, new XmlPubSubNode.XMPPAddressHandler()));
			}
			else
			{
				result.setResult(500, "Internal Server Error");
				result.setError(new XMPPError(XMPPError.Condition.interna_server_error));
			}
		}
		else if(request.getMethod().equalsIgnoreCase("POST"))
		{
			result.setResult(405, "Method not allowed");
			result.setError(new XMPPError(XMPPError.Condition.not_allowed));
		}
		else if(request.getMethod().equalsIgnoreCase("DELETE"))
		{
			XmlPullParser xpp = XmlParserProvider.getParser();
			XmlPullParsing.XmlNodeDescription<XmlPubSubNode> node;
			try
			{
				try {
					xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				} catch (XmlPullParserException e) {
					throw new Exception();
				}
				xpp.setInput(new StringReader(request.getBody()));
				// Skips prolog events up to the root element. A body with no element at all ends
				// in the catch as bad_request.
				while(true)
				{
					int ev = xpp.next();
					if(ev == XmlPullParser.START_TAG)
						break;
					if(ev == XmlPullParser.END_DOCUMENT)
						throw new Exception();
				}
				// A description without a name cannot identify a node, so it is rejected the same
				// way as malformed XML.
				node = XmlPullParsing.parseNodeDescription(xpp, new XmlPubSubNode.XMPPAddressHandler());
				if(node.name == null)
					throw new Exception();
				RequestHandler handler;
				// Reads the mapped handler while holding the map's monitor.
				synchronized(server.urlMap) {
					handler = server.urlMap.get(node.name);
				}
				// Only the node's owner may delete it, as only the owner may configure it
				if(handler != null && !handler.discoverable(request.getFrom()))
				{
					result.setResult(403, "Forbidden");
					result.setError(new XMPPError(XMPPError.Condition.forbidden));
				}
				else if(deleteNode(node.name))
				{
					result.setResult(204, "No Content");
				}
				else
				{
					result.setResult(404, "Not Found");
				}
			}
			catch(Exception e)
			{
				// Every parse failure, including a missing name, collapses into one bad_request
				// error.
				result.setError(new XMPPError(XMPPError.Condition.bad_request));
			}
		}
		else if(request.getMethod().equalsIgnoreCase("PUT"))
		{
			XmlPullParser xpp = XmlParserProvider.getParser();
			XmlPullParsing.XmlNodeDescription<XmlPubSubNode> node;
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
				node = XmlPullParsing.parseNodeDescription(xpp, new XmlPubSubNode.XMPPAddressHandler());
				if(node.name == null)
					throw new Exception();
			}
			catch(Exception e)
			{
				result.setError(new XMPPError(XMPPError.Condition.bad_request));
				// Returning here keeps the listener from ever seeing a malformed body.
				return result;
			}
			try
			{
				// A missing listener is raised as an exception so it lands in the generic catch
				// and answers 500.
				if(listener == null)
					throw new NullPointerException();
				// For example, if the body asks for "led" and "timer" while the listener offers
				// gauge and led classes, only the led class is passed on. Unknown IDs are silently
				// dropped.
				Set<Class<? extends DalmeFenFeature>> features = new HashSet<Class<? extends DalmeFenFeature>>();
				for(Class<? extends DalmeFenFeature> clss : listener.getFeatures())
				{
					FeatureID feat = clss.getAnnotation(FeatureID.class);
					if(feat != null && node.features.contains(feat.value()))
					{
						features.add(clss);
					}
				}
				// The requester's JID goes to the listener along with the name and the chosen
				// classes.
				listener.addURL(server, request.getFrom(), node.name, features);
				result.setResult(204, "No Content");
			}
			catch (AlreadyMappedException e) {
				System.out.println("CONFLICT "+e);
				result.setResult(409, "Conflict");
				result.setError(new XMPPError(XMPPError.Condition.conflict));
			}
			catch (Exception e) {
				e.printStackTrace();
				result.setResult(500, "Internal Server Error");
				result.setError(new XMPPError(XMPPError.Condition.interna_server_error));
			}
		}
		else
		{
			// Any method other than GET, POST, DELETE or PUT gets a bad_request error.
			result.setError(new XMPPError(XMPPError.Condition.bad_request, "Invalid method"));
		}
		return result;
	}
	public void setFactoryListener(DalmeFenXMPPFactoryListener factoryListener) {
		listener = factoryListener;
	}

	/**
	 * True only when a listener is set and it reports that the name was removed.
	 */
	public boolean deleteNode(String nodeName) {
		if(listener != null && listener.removeURL(server, nodeName))
			return true;
		return false;
	}
}
