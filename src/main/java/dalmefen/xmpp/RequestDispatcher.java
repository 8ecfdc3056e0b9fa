/*
 * Routes incoming XMPP-REST query IQs to handlers registered under URL paths and advertises those
 * paths through service discovery. The constructor installs the request listener and two
 * interceptors that rewrite outgoing disco#info and disco#items results. urlMap is guarded by
 * synchronizing on itself and is shared by the dispatching thread, the items interceptor and the
 * registration methods. Before ready() is called, adding or removing URLs sends no presence; after
 * it, each change sends a fresh available presence. Each handler is given its pubsub URI when it
 * is mapped.
 */
package dalmefen.xmpp;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.NodeInformationProvider;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;

public class RequestDispatcher implements PacketListener {
	
	
	static public final String XMPP_SCHEME = "xmpp-rest";
	static public final String XMPPPUBSUB_SCHEME = "xmpp-pubsub";
	
	/**
	 * Keys are URL paths with one leading slash removed, so "/lights" and "lights" name the same
	 * handler; every access locks the map itself.
	 */
	protected HashMap<String, RequestHandler> urlMap;
	
	protected XMPPConnection connection;
	protected ServiceDiscoveryManager discoManager;
	private boolean ready;
	
	
	public RequestDispatcher(XMPPConnection conn) {
		
		urlMap = new HashMap<String, RequestHandler>();
		ready = false;
		connection = conn;
		
		// This is a static setting, so it applies to every discovery manager created afterwards in
		// this process, not only this connection's.
		ServiceDiscoveryManager.setIdentityType("bot");
		
		// Hook for XMPP-REST requests
		connection.addPacketListener(this, new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				// Only query-type XmppRest packets reach processPacket; results and errors sent by
				// peers are ignored here.
				return ( packet instanceof XmppRest && ((XmppRest)packet).getRestType() == XmppRest.RestType.XMPPREST_QUERY );
			}
		});
		
		// Hook for service discovery
		connection.addPacketInterceptor(new PacketInterceptor() {
			@Override
			public void interceptPacket(Packet packet) {
				// The filter below admits only disco#info results without a node, so this cast
				// holds; each such reply gains the extra identity.
				DiscoverInfo info = (DiscoverInfo)packet;
				DiscoverInfo.Identity ident = new DiscoverInfo.Identity("automation", "DalmeFen");
				ident.setType("dalmefen");
				info.addIdentity(ident);
			}
		}, new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				return (	packet instanceof DiscoverInfo &&
							((DiscoverInfo) packet).getType() == IQ.Type.RESULT &&
							((DiscoverInfo) packet).getNode() == null
						);
			}
		});
		
		// Discovery manager for XMPP-REST
		discoManager = ServiceDiscoveryManager.getInstanceFor(connection);
		discoManager.addFeature("http://jabber.org/protocol/xmpp-rest");
		// Registers the node; its items are added by the interceptor below
		discoManager.setNodeInformationProvider("xmpp-rest", new NodeInformationProvider() {
			@Override
			public List<DiscoverItems.Item> getNodeItems() {
				return null;
			}
			
			@Override
			public List<DiscoverInfo.Identity> getNodeIdentities() {
				return null;
			}
			
			@Override
			public List<String> getNodeFeatures() {
				return null;
			}
		});
		// Fills outgoing disco#items results for the "xmpp-rest" node with one entry per mapped
		// URL whose handler accepts the requester. Each entry points at this client's full JID and
		// uses the URL as its node.
		connection.addPacketInterceptor(new PacketInterceptor() {
			@SuppressWarnings("deprecation")
			@Override
			public void interceptPacket(Packet packet) {
				DiscoverItems items = (DiscoverItems)packet;
				String jid = connection.getUser();
				// This is an outgoing result, so its recipient is the peer that asked.
				String to = items.getTo();
				synchronized(urlMap) {
					for (Map.Entry<String, RequestHandler> entry : urlMap.entrySet()) {
						// Only display the interface if the person
						// requesting it is interested in it
						if (entry.getValue().discoverable(to)) {
							DiscoverItems.Item item = new DiscoverItems.Item(jid);
							item.setNode(entry.getKey());
							item.setName(entry.getValue().getDescription());
							items.addItem(item);
						}
					}
				}
			}
		}, new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				return (	packet instanceof DiscoverItems &&
							((DiscoverItems) packet).getType() == IQ.Type.RESULT &&
							"xmpp-rest".equals(((DiscoverItems) packet).getNode())
						);
			}
		});
		
	}
	
	/**
	 * The flag turns repeat calls into no-ops, so only the first call sends the initial available
	 * presence.
	 */
	public void ready() {
		if (!ready) {
			connection.sendPacket(new Presence(Presence.Type.available));
			ready = true;
		}
	}
	
	public class AlreadyMappedException extends Exception {
		public AlreadyMappedException(String url) {
			super("The URL " + url + " is already mapped");
		}
	}
	
	/**
	 * A duplicate URL throws before anything changes, so the existing handler keeps its mapping
	 * and the new handler never gets setPubSub.
	 */
	public void addURL(String url, RequestHandler handler) throws AlreadyMappedException {
		if (url.startsWith("/")) {
			url = url.substring(1);
		}
		
		synchronized(urlMap) {
			if (urlMap.containsKey(url)) {
				throw new AlreadyMappedException(url);
			}
			urlMap.put(url, handler);
		}
		
		// PubSub hook
		handler.setPubSub(connection, getURLPubSub(url));
		
		// Poke the discovery algorithm
		if (ready) {
			// Only the interested parties are notified when there are any
			Set<String> interested = handler.interestedParties();
			// A null set means the handler is for everyone, so the presence is broadcast;
			// otherwise one directed presence goes to each listed JID.
			if (interested == null) {
				connection.sendPacket(new Presence(Presence.Type.available));
			} else {
				for (String jid : interested) {
					Presence p = new Presence(Presence.Type.available);
					p.setTo(jid);
					connection.sendPacket(p);
				}
			}
		}
	}
	
	/**
	 * Returns false if nothing was mapped at that path, and in that case no presence is sent.
	 */
	public boolean removeURL(String url) {
		boolean ret = true;
		
		if (url.startsWith("/")) {
			url = url.substring(1);
		}
		
		synchronized(urlMap) {
			if (urlMap.remove(url) == null) {
				ret = false;
			}
		}
		
		if (ret && ready) {
			connection.sendPacket(new Presence(Presence.Type.available));
		}
		
		return ret;
	}
	
	/**
	 * Reverse lookup by identity; if one handler is mapped under several URLs, the first reached
	 * in HashMap iteration order wins.
	 */
	private String getName(RequestHandler handler) {
		String name = null;
		
		synchronized(urlMap) {
			for (Map.Entry<String, RequestHandler> urlEntry : urlMap.entrySet()) {
				if (urlEntry.getValue() == handler) {
					name = urlEntry.getKey();
					break;
				}
			}
		}
		
		return name;
	}
	
	public URI getURL(RequestHandler handler) {
		URI finalUri = null;
		
		String name = getName(handler);
		if (name != null) {
			String base = connection.getUser();
			try {
				// For user "bot@host/res" and name "lights" this gives
				// "xmpp-rest:/bot@host/res/lights"; a syntax failure leaves the result null.
				finalUri = new URI(XMPP_SCHEME, "/" + base + "/" + name, null);
			} catch (URISyntaxException e) { }
		}
		
		return finalUri;
	}
	
	private URI getURLPubSub(String name) {
		String base = connection.getUser();
		URI finalUri = null;
		try {
			finalUri = new URI(
					XMPPPUBSUB_SCHEME,
					"pubsub." + connection.getServiceName(),
					"/" + base + "/" + name,
					null
			);
		} catch (URISyntaxException e) { }
		return finalUri;
	}
	
	public URI getURLPubSub(RequestHandler handler) {
		String name = getName(handler);
		return (name == null)? null : getURLPubSub(name);
	}

	@Override
	public void processPacket(Packet packet) {
		if (packet instanceof XmppRest) {
			XmppRest request = (XmppRest)packet;
			XmppRest result = new XmppRest();
			// Covers direct calls with other packet types, since the registered filter already
			// drops non-query packets.
			if (request.getRestType() != XmppRest.RestType.XMPPREST_QUERY) {
				result.setError(new XMPPError(XMPPError.Condition.bad_request));
			} else {
				String path  = request.getResource();
				if (path.startsWith("/")) {
					path = path.substring(1);
				}
				RequestHandler rh;
				synchronized(urlMap) {
					rh = urlMap.get(path);
				}
				if (rh == null) {
					result.setError(new XMPPError(XMPPError.Condition.item_not_found));
				} else {
					XmppRest response = rh.treatRequest(request);
					// A missing reply, or one not of result type, is replaced by an internal
					// server error rather than sent as is.
					if (response == null || response.getRestType() != XmppRest.RestType.XMPPREST_RESULT) {
						result.setError(new XMPPError(XMPPError.Condition.interna_server_error));
					} else {
						result = response;
					}
				}
			}
			if (result.getError() == null) {
				result.setType(IQ.Type.RESULT);
			} else {
				result.setType(IQ.Type.ERROR);
			}
			// Reusing the request's packet ID lets the requester pair this reply with its query.
			result.setTo(packet.getFrom());
			result.setPacketID(packet.getPacketID());
			connection.sendPacket(result);
		}
	}
}
