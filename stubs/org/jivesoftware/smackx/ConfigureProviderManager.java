/*
 * Stand-in for aSmack's class of the same name, which no package registry serves. On Android,
 * Smack does not read the smack.providers files of its jars, so the application registers the
 * providers itself; this one registers smackx 3.2.1's providers for what DalmeFen exchanges.
 */
package org.jivesoftware.smackx;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.jivesoftware.smackx.provider.DelayInformationProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.provider.HeaderProvider;
import org.jivesoftware.smackx.provider.HeadersProvider;
import org.jivesoftware.smackx.pubsub.provider.EventProvider;
import org.jivesoftware.smackx.pubsub.provider.ItemProvider;
import org.jivesoftware.smackx.pubsub.provider.ItemsProvider;
import org.jivesoftware.smackx.pubsub.provider.PubSubProvider;
import org.jivesoftware.smackx.pubsub.provider.SimpleNodeProvider;
import org.jivesoftware.smackx.pubsub.provider.SubscriptionProvider;

public class ConfigureProviderManager {

	private static final String PUBSUB = "http://jabber.org/protocol/pubsub";
	private static final String PUBSUB_EVENT = "http://jabber.org/protocol/pubsub#event";
	private static final String SHIM = "http://jabber.org/protocol/shim";

	/**
	 * Registers the providers for service discovery, pubsub requests and events, delayed
	 * delivery and SHIM headers.
	 */
	public static void configureProviderManager() {
		// Off Android, Smack runs the startup classes of its smack-config.xml: loaded first, they
		// start with ServiceDiscoveryManager, which the other managers' listeners need.
		SmackConfiguration.getVersion();
		ProviderManager pm = ProviderManager.getInstance();

		// Service discovery
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#items", new DiscoverItemsProvider());

		// Pubsub replies: the node created, items, the subscription made
		pm.addIQProvider("pubsub", PUBSUB, new PubSubProvider());
		pm.addExtensionProvider("create", PUBSUB, new SimpleNodeProvider());
		pm.addExtensionProvider("items", PUBSUB, new ItemsProvider());
		pm.addExtensionProvider("item", PUBSUB, new ItemProvider());
		pm.addExtensionProvider("subscription", PUBSUB, new SubscriptionProvider());

		// Pubsub events: published items, and the purge and deletion of an observed node
		pm.addExtensionProvider("event", PUBSUB_EVENT, new EventProvider());
		pm.addExtensionProvider("items", PUBSUB_EVENT, new ItemsProvider());
		pm.addExtensionProvider("item", PUBSUB_EVENT, new ItemProvider());
		pm.addExtensionProvider("purge", PUBSUB_EVENT, new SimpleNodeProvider());
		pm.addExtensionProvider("delete", PUBSUB_EVENT, new SimpleNodeProvider());

		// Delayed delivery, old and new forms
		pm.addExtensionProvider("x", "jabber:x:delay", new DelayInformationProvider());
		pm.addExtensionProvider("delay", "urn:xmpp:delay", new DelayInfoProvider());

		// SHIM headers (SubID of a pubsub notification)
		pm.addExtensionProvider("headers", SHIM, new HeadersProvider());
		pm.addExtensionProvider("header", SHIM, new HeaderProvider());
	}
}
