/*
 * Integration tests of the app against an XMPP server. They cover the node factory (create, list,
 * delete and its error statuses), node descriptions, configurations and who may set them, pubsub
 * publishing and observing between nodes, and service discovery. A controller, logged in under the
 * app's account or a second account, sends XMPP-REST queries to the phone's full JID, and the
 * tests read the effects back from the lines of Phone.rows(). Each resource gets the run suffix
 * RUN so that nodes and connections of earlier runs do not clash.
 */
package dalmefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import dalmefen.xmpp.XmlParserProvider;
import dalmefen.xmpp.XmlPubSubNode;
import dalmefen.xmpp.XmppMessageExtension;
import dalmefen.xmpp.XmppRest;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.pubsub.ItemPublishEvent;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import salt.serialization.XmlPullParsing;
import salt.serialization.XmlPullParsing.XmlNodeDescription;

/**
 * XMPP-REST, pubsub and discovery: the app logged in to the project's server, and a
 * controller (the app's account under another resource, or the second account) sending XMPP-REST
 * queries to the app's full JID.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppTest
{
	/** Unique per run: pubsub nodes stay on the server */
	private static final String RUN = Long.toString(System.nanoTime(), 36);

	/**
	 * The account name is passed twice to Controller, and the resource gets the run suffix.
	 */
	private static Controller controller(String user, String resource) throws Exception
	{
		return new Controller(user, user, resource + RUN);
	}

	private static Phone phone(String resource)
	{
		return Phone.loggedIn(resource + RUN);
	}

	/** Checks that the answer is an XMPP-REST result of that status */
	private static XmppRest rest(IQ answer, int status)
	{
		// Failure messages show the answer itself, so an error IQ or a null answer is visible in
		// the report.
		assertTrue(String.valueOf(answer), answer instanceof XmppRest);
		assertEquals(status, ((XmppRest) answer).getStatus());
		return (XmppRest) answer;
	}

	/** Checks that the answer is an error IQ */
	private static void error(IQ answer)
	{
		assertNotNull(answer);
		assertEquals(IQ.Type.ERROR, answer.getType());
		assertNotNull(answer.getError());
	}

	/** PUT on the factory: a node of that name with those features */
	private static IQ create(Controller controller, Phone phone, String name, String... features)
	{
		// Name and features are inserted without escaping, so they must already be valid XML text.
		StringBuilder body = new StringBuilder("<dalmefen name=\"" + name + "\">");
		for (String feature : features)
			body.append("<feature name=\"").append(feature).append("\"/>");
		return controller.query(phone.jid(), "PUT", "", body.append("</dalmefen>").toString());
	}

	/** A SALT message element */
	private static String msg(String name, String category, String... params)
	{
		StringBuilder xml = new StringBuilder("<message name=\"" + name + "\" category=\"" + category + "\">");
		for (String param : params)
			xml.append("<param>").append(param).append("</param>");
		return xml.append("</message>").toString();
	}

	/** A configuration with one rule: from, on input, to, giving the outputs; then extra elements */
	private static String config(String from, String input, String to, String outputs, String extra)
	{
		// from is both the initial state and the rule's input state, so the rule can fire as soon
		// as the configuration is set.
		return "<configuration initial=\"" + from + "\"><rule><input state=\"" + from + "\">" + input + "</input><output state=\""
				+ to + "\">" + outputs + "</output></rule>" + extra + "</configuration>";
	}

	/** Reads a node description body */
	private static XmlNodeDescription<XmlPubSubNode> description(String body) throws Exception
	{
		XmlPullParser parser = XmlParserProvider.getParser();
		parser.setInput(new StringReader(body));
		// Moves the parser onto the root start tag, where parseNodeDescription expects to begin.
		parser.nextTag();
		return XmlPullParsing.parseNodeDescription(parser, new XmlPubSubNode.XMPPAddressHandler());
	}

	/** The main screen's row of that node: its line in Phone.rows(), or null */
	private static String row(Phone phone, String name)
	{
		// Matching the whole name or "name | " keeps a node named "lamp" from matching a row such
		// as "lamp2 | ...". Null means no row, which lets runUntil wait for a removal.
		for (String line : phone.rows().split("\n"))
			if (line.equals(name) || line.startsWith(name + " | "))
				return line;
		return null;
	}

	/** Clicks the push button of that node's row */
	private static void click(Phone phone, String name)
	{
		ListView list = (ListView) phone.activity(DalmeFenActivity.class).findViewById(R.id.widgetsList);
		// Every row with that name is clicked, each on the first Button found in its widgets.
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.node_name)).getText().toString().equals(name))
				button(list.getChildAt(i).findViewById(R.id.node_widgets)).performClick();
	}

	private static View button(View view)
	{
		if (view instanceof Button)
			return view;
		View found = null;
		// Depth-first; the loop stops at the first Button found, and null means the subtree has
		// none.
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			found = button(((ViewGroup) view).getChildAt(i));
		return found;
	}

	private static boolean led(Phone phone, String name, int level)
	{
		String row = row(phone, name);
		// The LED's state is read from the row's text, which shows "LedWidget level" and the
		// drawable level.
		return row != null && row.contains("LedWidget level " + level);
	}

	@Test
	public void theFactoryCreatesListsAndDeletesNodes() throws Exception
	{
		Phone phone = phone("x-factory");
		Controller controller = controller("dalmefen", "ctl4");
		rest(create(controller, phone, "lamp", "led", "button"), 204);
		// The row shows both the LED at level 0 and the push button before the factory is queried.
		assertTrue(phone.runUntil(() -> led(phone, "lamp", 0) && row(phone, "lamp").contains("PushButton")));

		// A GET on the factory path returns its description; its feature set is the set of
		// features that nodes may be created with.
		XmlNodeDescription<XmlPubSubNode> offered = description(rest(controller.query(phone.jid(), "GET", "", null), 200).getBody());
		assertEquals(new HashSet<String>(Arrays.asList("cpu", "timer", "button", "led", "message", "light", "vibrator", "slide",
				"toggle", "notification", "acceleration", "gps", "photo", "sms", "phone", "joystick", "switch", "gyroscope")),
				offered.features);

		rest(controller.query(phone.jid(), "DELETE", "", "<dalmefen name=\"lamp\"/>"), 204);
		assertTrue(phone.runUntil(() -> row(phone, "lamp") == null));
	}

	@Test
	public void theFactoryAnswersErrors() throws Exception
	{
		Phone phone = phone("x-factory-errors");
		Controller controller = controller("dalmefen", "ctl4e");
		rest(create(controller, phone, "twice", "led"), 204);
		// Creating a name that already exists gives 409 and an error IQ.
		error(rest(create(controller, phone, "twice", "led"), 409));
		error(controller.query(phone.jid(), "PUT", "", "<dalmefen><feature name=\"led\"/></dalmefen>"));
		error(controller.query(phone.jid(), "PUT", "", " "));
		// Another account may not delete the node
		error(rest(controller("other", "other4e").query(phone.jid(), "DELETE", "", "<dalmefen name=\"twice\"/>"), 403));
		rest(controller.query(phone.jid(), "GET", "twice", null), 200);
		error(rest(controller.query(phone.jid(), "POST", "", "<dalmefen name=\"post\"/>"), 405));
		// Deleting an unknown node gives status 404; only the status is checked here, not the IQ
		// type.
		rest(controller.query(phone.jid(), "DELETE", "", "<dalmefen name=\"unknown\"/>"), 404);
	}

	@Test
	public void aNodeDescribesItself() throws Exception
	{
		Phone phone = phone("x-describe");
		Controller controller = controller("dalmefen", "ctl7");
		rest(create(controller, phone, "desk", "led", "button", "cpu"), 204);
		XmlNodeDescription<XmlPubSubNode> node = description(rest(controller.query(phone.jid(), "GET", "desk", null), 200).getBody());
		assertEquals("desk", node.name);
		// The description names the pubsub service and a node id made of the phone's full JID, a
		// slash and the node name.
		assertEquals("pubsub.localhost", node.network.server);
		assertEquals(phone.jid() + "/desk", node.network.node);
		assertEquals(new HashSet<String>(Arrays.asList("led", "button", "cpu")), node.features);
	}

	@Test
	public void aConfigurationStartsTheLogicAndDeleteResetsIt() throws Exception
	{
		Phone phone = phone("x-configure");
		Controller controller = controller("dalmefen", "ctl8");
		rest(create(controller, phone, "light", "led", "button"), 204);
		rest(controller.query(phone.jid(), "PUT", "light",
				config("off", msg("push", "hardware"), "on", msg("led", "hardware", "on"), "")), 204);
		assertTrue(phone.runUntil(() -> row(phone, "light") != null));
		click(phone, "light");
		assertTrue(phone.rows(), phone.runUntil(() -> led(phone, "light", 1)));

		// A DELETE on the node's path resets its logic: the LED goes back to 0 and a later click
		// no longer lights it.
		rest(controller.query(phone.jid(), "DELETE", "light", null), 204);
		assertTrue(phone.rows(), phone.runUntil(() -> led(phone, "light", 0)));
		click(phone, "light");
		phone.run(500);
		assertTrue(phone.rows(), led(phone, "light", 0));
	}

	@Test
	public void aConfigurationFromAnotherAccountOrMalformedIsRefused() throws Exception
	{
		Phone phone = phone("x-refused");
		Controller controller = controller("dalmefen", "ctl8e");
		rest(create(controller, phone, "mine", "led", "button"), 204);
		String configuration = config("off", msg("push", "hardware"), "on", msg("led", "hardware", "on"), "");
		error(rest(controller("other", "other8e").query(phone.jid(), "PUT", "mine", configuration), 403));
		// Renaming output to outside makes the configuration malformed.
		error(controller.query(phone.jid(), "PUT", "mine", configuration.replace("<output", "<outside")));
		error(controller.query(phone.jid(), "PUT", "mine", " "));
		assertTrue(phone.runUntil(() -> row(phone, "mine") != null));
		// None of the three configurations took effect, so a click leaves the LED at 0.
		click(phone, "mine");
		phone.run(500);
		assertTrue(phone.rows(), led(phone, "mine", 0));
	}

	@Test
	public void externalOutputsArePublishedAndObservedNodesFireRules() throws Exception
	{
		Phone phone = phone("x-pubsub");
		Controller controller = controller("dalmefen", "ctl10");
		for (String name : new String[] { "sender", "local", "remote" })
			rest(create(controller, phone, name, "led", "button"), 204);
		// published is the pubsub node of the node "sender", made as in aNodeDescribesItself;
		// served is a node the controller creates.
		String published = phone.jid() + "/sender", served = "controller-" + RUN;

		// A subscriber of the second account on the server
		Controller subscriber = controller("other", "sub10");
		// The second account subscribes to the sender's node before the click, so the published
		// item is received.
		LeafNode senderNode = (LeafNode) new PubSubManager(subscriber.connection, "pubsub.localhost").getNode(published);
		LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		senderNode.addItemEventListener(new ItemEventListener<PayloadItem<?>>()
		{
			@Override
			public void handlePublishedItems(ItemPublishEvent<PayloadItem<?>> event)
			{
				for (PayloadItem<?> item : event.getItems())
					received.add(item.getPayload());
			}
		});
		senderNode.subscribe(subscriber.connection.getUser());
		// Observing a node the server lacks fails, and the node can be observed once it is there
		String remote = config("off", msg("pong", "external"), "on", msg("led", "hardware", "on"),
				"<observe server=\"pubsub.localhost\" node=\"" + served + "\"/>");
		// This PUT comes before the served node exists and must fail; after createNode the same
		// configuration is accepted.
		error(controller.query(phone.jid(), "PUT", "remote", remote));
		LeafNode controllerNode = new PubSubManager(controller.connection, "pubsub.localhost").createNode(served);

		// On push, sender stays idle and publishes the external message ping with the parameter
		// 42.
		rest(controller.query(phone.jid(), "PUT", "sender",
				config("idle", msg("push", "hardware"), "idle", msg("ping", "external", "42"), "")), 204);
		// local observes sender's pubsub node, so the published ping fires its rule and lights its
		// LED.
		rest(controller.query(phone.jid(), "PUT", "local", config("off", msg("ping", "external"), "on",
				msg("led", "hardware", "on"), "<observe server=\"pubsub.localhost\" node=\"" + published + "\"/>")), 204);
		rest(controller.query(phone.jid(), "PUT", "remote", remote), 204);
		assertTrue(phone.runUntil(() -> row(phone, "sender") != null));

		click(phone, "sender");
		assertTrue(phone.runUntil(() -> !received.isEmpty()));
		Object payload = received.poll();
		assertTrue(String.valueOf(payload), payload instanceof XmppMessageExtension);
		assertEquals("ping", ((XmppMessageExtension) payload).getName());
		assertEquals(Arrays.asList("42"), Arrays.asList(((XmppMessageExtension) payload).getParams()));
		assertTrue(phone.rows(), phone.runUntil(() -> led(phone, "local", 1)));

		XmppMessageExtension pong = new XmppMessageExtension();
		pong.setName("pong");
		// A pong published by the controller on served fires remote's rule through its observe
		// element.
		controllerNode.send(new PayloadItem<XmppMessageExtension>(null, pong));
		assertTrue(phone.rows(), phone.runUntil(() -> led(phone, "remote", 1)));
	}

	@Test
	public void discoveryListsTheFactoryToAnyoneAndNodesToTheOwner() throws Exception
	{
		Phone phone = phone("x-disco");
		Controller owner = controller("dalmefen", "ctl13");
		rest(create(owner, phone, "hidden", "led"), 204);
		// The owner sees the factory's empty node and its own node; another account sees only the
		// factory.
		assertEquals(Arrays.asList("", "hidden"), items(owner, phone));
		assertEquals(Arrays.asList(""), items(controller("other", "other13"), phone));

		List<String> categories = new ArrayList<String>();
		for (Iterator<DiscoverInfo.Identity> it = ServiceDiscoveryManager.getInstanceFor(owner.connection).discoverInfo(phone.jid())
				.getIdentities(); it.hasNext();)
			categories.add(it.next().getCategory());
		// The phone's JID announces an identity of category automation.
		assertTrue(categories.toString(), categories.contains("automation"));
	}

	/** The nodes of the app's xmpp-rest items, as that controller discovers them, sorted */
	private static List<String> items(Controller controller, Phone phone) throws Exception
	{
		List<String> nodes = new ArrayList<String>();
		for (Iterator<DiscoverItems.Item> it = ServiceDiscoveryManager.getInstanceFor(controller.connection)
				.discoverItems(phone.jid(), "xmpp-rest").getItems(); it.hasNext();)
		{
			DiscoverItems.Item item = it.next();
			// Each item must name the phone's JID as its entity; only the node names are collected
			// and sorted.
			assertEquals(phone.jid(), item.getEntityID());
			nodes.add(item.getNode());
		}
		Collections.sort(nodes);
		return nodes;
	}
}
