package dalmefen.android;

import dalmefen.xmpp.XmppRest;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;

/** A controller of the app's nodes: an XMPP account on the project's server sending XMPP-REST queries */
public class Controller
{
	public final XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("localhost", 5222));

	public Controller(String user, String password, String resource) throws XMPPException
	{
		connection.connect();
		connection.login(user, password, resource);
	}

	/** Sends the query to the full JID and returns its answer (an XmppRest, or an error IQ) */
	public IQ query(String to, String method, String resource, String body)
	{
		XmppRest query = new XmppRest();
		query.setQuery(method, resource);
		query.setBody(body);
		query.setTo(to);
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(query.getPacketID()));
		connection.sendPacket(query);
		IQ answer = (IQ) collector.nextResult(10000);
		collector.cancel();
		return answer;
	}
}
