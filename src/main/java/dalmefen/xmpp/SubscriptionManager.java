/*
 * Delivers pubsub item notifications to in-process listeners, with one manager per connection, and
 * publishes to leaf nodes this process owns. subscribe first looks for a publication of the same
 * URI in any manager. If one is found, it attaches the listener there so publishNode calls it
 * directly; otherwise it subscribes on the server once per URI and shares that observation among
 * listeners. Listeners are held weakly, and a phantom reference per subscription lets the reaper
 * thread drop an observation, and its server subscription, once its listeners are collected. The
 * packet listener is added lazily and removed when no observation remains; notifications that
 * match no observation trigger an unsubscribe on the server.
 */
package dalmefen.xmpp;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.Header;
import org.jivesoftware.smackx.packet.HeadersExtension;
import org.jivesoftware.smackx.pubsub.EmbeddedPacketExtension;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.EventElementType;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.Node;
import org.jivesoftware.smackx.pubsub.NodeExtension;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.Subscription;
import org.jivesoftware.smackx.pubsub.packet.PubSubNamespace;

public class SubscriptionManager implements PacketListener {
	
	/**
	 * Represents one server-side subscription per URI. subId stays null unless the server reported
	 * the subscription as active. Observers are weakly held, so a collected listener leaves the
	 * set on its own.
	 */
	private static class ObservationInfo {
		public Node node;
		public String subId;
		public Set<MessageEventListener> observers = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<MessageEventListener, Boolean>()));
	}
	
	/**
	 * locals are in-process listeners of a node this manager publishes; publishNode calls them
	 * directly instead of going through the server.
	 */
	private static class PublicationInfo {
		public LeafNode node;
		public Set<MessageEventListener> locals = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<MessageEventListener, Boolean>()));
	}
	
	// Instantiated once so that the PacketExtension gets registered
	static {
		new XmppMessageExtension();
	}
	/**
	 * Shared across connections, so subscribe and unsubscribe can find publications made through
	 * any manager.
	 */
	private static ConcurrentHashMap<XMPPConnection, SubscriptionManager> instances = new ConcurrentHashMap<XMPPConnection, SubscriptionManager>();
	private boolean subscribed = false;
	
	private ConcurrentHashMap<URI, ObservationInfo> observations = new ConcurrentHashMap<URI, ObservationInfo>();
	private ConcurrentHashMap<URI, PublicationInfo> publications = new ConcurrentHashMap<URI, PublicationInfo>();
	
	private ReferenceQueue<MessageEventListener> refsQueue = new ReferenceQueue<MessageEventListener>(); 
	// Maps each listener's phantom reference to its URI, so that observations of collected listeners get cleaned up
	private Map< Reference<MessageEventListener>, URI > refs = new ConcurrentHashMap< Reference<MessageEventListener>, URI>();
	
	private XMPPConnection connection;
	
	private Thread reaperThread;
	
	public interface MessageEventListener {
		public void messageReceived(XmppMessageExtension msg);
	}
	
	/**
	 * Synchronized so that two callers for the same connection cannot each create a manager and
	 * its reaper thread.
	 */
	public static synchronized SubscriptionManager getInstanceFor(XMPPConnection connection) {
		SubscriptionManager instance = instances.get(connection);
		if (instance == null) {
			instance = new SubscriptionManager(connection);
			instances.put(connection, instance);
		}
		return instance; 
	}
	
	private SubscriptionManager(XMPPConnection connection) {
		this.connection = connection; 
		
		// Spawn reaper thread
		reaperThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(true) {
					try {
						// Blocks until a listener registered in subscribe has been collected. The
						// same URI may come up several times, which cleanupObservation tolerates.
						Reference<? extends MessageEventListener> ref = refsQueue.remove();
						URI uri = refs.get(ref);
						// Drops the observation only when its weak observer set has become empty,
						// so remaining live listeners keep it.
						cleanupObservation(uri);
					} catch (InterruptedException e) {
						return;
					}
					
				}
			}
		});
		reaperThread.start();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		reaperThread.interrupt();
	}
	
	public void subscribe( URI uri, MessageEventListener listener) throws XMPPException {
		// URIs with any other scheme are ignored without error.
		if (uri.getScheme().equals(RequestDispatcher.XMPPPUBSUB_SCHEME)) {
			String server = uri.getHost();
			String nodeName = uri.getPath().substring(1);
			
			// Is it local?
			for (SubscriptionManager subman : instances.values()) {
				PublicationInfo pub = subman.publications.get(uri);
				if (pub != null) {
					pub.locals.add(listener);
					return;
				}
			}
			
			// Not published locally, so observe the node on the server
			PubSubManager pubSubManager = new PubSubManager(connection, server);
			ObservationInfo observation = observations.get(uri);
			if (observation == null) {
				observation = new ObservationInfo();
				// Stored before the server calls so later subscribers of the same URI reuse it; on
				// failure the catch below removes it again.
				observations.put(uri, observation);
				try {
					observation.node = pubSubManager.getNode(nodeName);
					if (!(observation.node instanceof LeafNode)) {
						// Only leaf nodes can be observed
						throw new XMPPException("Node isn't a leaf node");
					}
					// Installed before subscribing, so notifications the server sends right after
					// the subscription already find a listener.
					setupListener();
					Subscription sub = observation.node.subscribe(connection.getUser());
					if (sub.getState() == Subscription.State.subscribed) {
						observation.subId = sub.getId();
					}
				} catch (XMPPException e) {
					// A failed observation is not kept: the next observer of this URI tries again
					observations.remove(uri);
					throw e;
				}
			}
			
			// Registered against refsQueue so the reaper learns when this listener has been
			// collected.
			PhantomReference<MessageEventListener> ref = new PhantomReference<MessageEventListener>(listener, refsQueue);
			refs.put(ref, uri);
			
			synchronized(observation) {
				// Cleanup may have dropped this observation since it was looked up: start again
				if (observations.get(uri) != observation) {
					subscribe(uri, listener);
					return;
				}
				observation.observers.add(listener);
			}
		}
	}
	
	/**
	 * Removes the listener from every observation of this manager and from the locals of every
	 * manager's publications.
	 */
	public void unsubscribe(MessageEventListener listener) {
		for (Map.Entry<URI, ObservationInfo> mapEntry : observations.entrySet()) {
			if (mapEntry.getValue().observers.contains(listener)) {
				unsubscribe(mapEntry.getKey(), listener);
			}
		}
		for (SubscriptionManager subman : instances.values()) {
			for (PublicationInfo pub : subman.publications.values()) {
				pub.locals.remove(listener);
			}
		}
	}
	
	public void unsubscribe(URI uri, MessageEventListener listener) {
		if (uri.getScheme().equals(RequestDispatcher.XMPPPUBSUB_SCHEME)) {
			
			for (SubscriptionManager subman : instances.values()) {
				PublicationInfo pub = subman.publications.get(uri);
				if (pub != null) {
					pub.locals.remove(listener);
					return;
				}
			}
			
			ObservationInfo observation = observations.get(uri);
			if (observation != null) {
				observation.observers.remove(listener);
				// When the last observer leaves, the server subscription is released at once
				// instead of waiting for the reaper.
				if (observation.observers.size() == 0) {
					cleanupObservation(uri);
				}
			}
		}
	}
	
	/**
	 * Does nothing if the URI is already published. An existing leaf node is reused with its items
	 * cleared, and a non-leaf node is deleted; the thrown exception then falls through to creating
	 * a fresh leaf. A failed fetch also leads to creation.
	 */
	public void createNode(URI uri) {
		PublicationInfo pub = publications.get(uri);
		if (pub == null) {
			setupListener();
			pub = new PublicationInfo();
			String server = uri.getHost();
			String nodeName = uri.getPath().substring(1);
			PubSubManager pubSubManager = new PubSubManager(connection, server);
			try {
				// Try to get previous node
				Node tmpNode = pubSubManager.getNode(nodeName);
				if (tmpNode instanceof LeafNode) {
					pub.node = (LeafNode)tmpNode;
					pub.node.deleteAllItems();
				} else {
					// Only support Leaf nodes
					pubSubManager.deleteNode(nodeName);
					throw new XMPPException();
				}
			} catch (XMPPException e) {
				// Or create a new one
				try {
					pub.node = pubSubManager.createNode(nodeName);
				} catch (XMPPException e1) {
					// Failing is tolerated: the node is just not published
					return;
				}
			}
			// Recorded only on success, so publishNode silently does nothing for a URI whose node
			// could not be obtained.
			publications.put(uri, pub);
		}
	}
	
	public void publishNode( URI uri, XmppMessageExtension extension ) {
		PublicationInfo pub = publications.get(uri);
		if (pub != null) {
			// Update node
			PayloadItem<XmppMessageExtension> pItem = new PayloadItem<XmppMessageExtension>( null, extension); 
			pub.node.publish(pItem);
			// Update locals as well
			for (MessageEventListener l : pub.locals.toArray(new MessageEventListener[0])) {
				try {
					l.messageReceived(extension);
				} catch (Exception e) {
					// Don't crash the observers just for this
				}
			}
		}
	}
	
	/**
	 * Only forgets the publication locally; the node on the server is left as is, and its local
	 * listeners are dropped with it.
	 */
	public void removeNode(URI uri) {
		publications.remove(uri);
	}
	
	/**
	 * Shares its lock with the block in cleanupObservation, and the flag keeps this manager from
	 * being added as a packet listener more than once.
	 */
	private synchronized void setupListener() {
		if (!subscribed) {
			connection.addPacketListener(this, new PacketFilter() {
				@Override
				public boolean accept(Packet packet) {
					if (!(packet instanceof Message)) {
						return false;
					}
					EventElement event = (EventElement) packet.getExtension("event", PubSubNamespace.EVENT.getXmlns());
					if (event == null) {
						return false;
					}
					NodeExtension embedEvent = event.getEvent();
					if (embedEvent == null) {
						return false;
					}
					// Accepted packets carry an items event whose first child is an item, which is
					// the shape processPacket reads.
					if (embedEvent.getElementName().equals(EventElementType.items.toString()) && embedEvent instanceof EmbeddedPacketExtension) {
						List<PacketExtension> secondLevelList = ((EmbeddedPacketExtension)embedEvent).getExtensions();
						if (secondLevelList.size() > 0 && secondLevelList.get(0).getElementName().equals("item")) {
							return true;
						}
					}
					return false;
				}
			});
			subscribed = true;
		}
	}
	
	private void cleanupObservation(URI uri) {

		ObservationInfo info = observations.get(uri);
		if (info == null) {
			// Already cleaned up
			return;
		}
		synchronized(info) {
			if (info.observers.size() != 0) {
				// We lost the race - someone else grabbed a reference while we were dereferencing something else
				return;
			}
			observations.remove(uri);
			try {
				// subId may be null when the subscription was not reported active. Failures are
				// ignored because the observation is already gone locally.
				info.node.unsubscribe(connection.getUser(), info.subId);
			} catch (XMPPException e) { }
		}
		
		// Same lock as setupListener, so a URI observed meanwhile keeps or gets the listener
		synchronized(this) {
			if (observations.size() == 0 && subscribed) {
				connection.removePacketListener(this);
				subscribed = false;
			}
		}
	
	}

	@Override
	public void processPacket(Packet packet) {
		EventElement event = (EventElement) packet.getExtension("event", PubSubNamespace.EVENT.getXmlns());
		ItemsExtension itemsElem = (ItemsExtension) event.getEvent();
		// Ignore delayed packets
		DelayInformation delay = (DelayInformation) packet.getExtension("delay","urn:xmpp:delay");
		if (delay == null) {
			// Backward compatibility ...
			delay = (DelayInformation) packet.getExtension("x", "jabber:x:delay");
		}
		
		// Is it for us?
		URI uri;
		try {
			uri = new URI(
					RequestDispatcher.XMPPPUBSUB_SCHEME,
					packet.getFrom(),
					"/" + itemsElem.getNode(),
					null
			);
		} catch (URISyntaxException e1) {
			return;
		}
		ObservationInfo info = observations.get(uri);
		// Only accept packets sent to the bare JID or to this resource
		String receivedResource = StringUtils.parseResource(packet.getTo());
		// A bare-JID recipient has an empty resource. Packets for another resource of the same
		// account fall to the unsubscribe branch.
		if (info != null && (receivedResource.equals("") || receivedResource.equals(StringUtils.parseResource(connection.getUser())))) {
			// Delayed items of an observed node are dropped but, unlike foreign notifications,
			// cause no unsubscribe.
			if (delay == null) {
				for (PacketExtension item : itemsElem.getItems()) {
					if (item instanceof PayloadItem<?>) {
						PacketExtension pe = ((PayloadItem<?>)item).getPayload();
						if (pe instanceof XmppMessageExtension) {
							// Uses a snapshot of the weak set, and null-checks each entry before
							// calling it.
							for (MessageEventListener l : info.observers.toArray(new MessageEventListener[0])) {
								if (l != null) {
									l.messageReceived((XmppMessageExtension)pe);
								}
							}
						}
					}
				}
			}
		} else {
			// Not ours
			PubSubManager tempManager = new PubSubManager(connection, packet.getFrom()); 
			Node unwanted;
			try {
				unwanted = tempManager.getNode(itemsElem.getNode());
			} catch (XMPPException e1) {
				// The node can't be fetched; ignore the packet
				return;
			}
			// Drop the unwanted subscription, using the SHIM SubID headers when present
			HeadersExtension headers = (HeadersExtension)packet.getExtension("headers", "http://jabber.org/protocol/shim");
			if (headers != null ) {
				for (Header header : headers.getHeaders()) {
					if (header.getName().equals("SubID")) {
						try {
							unwanted.unsubscribe(packet.getTo(), header.getValue());
						} catch (XMPPException e) { }
					}
				}
			} else {
				// Just try to unsubscribe the receiving JID. Not guaranteed to work ...
				try {
					unwanted.unsubscribe(packet.getTo());
				} catch (XMPPException e) { }
			}
		}
	}
}
