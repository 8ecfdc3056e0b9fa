/*
 * Contract for each mapped URL's handler: answer XMPP-REST queries, take its pubsub URI when
 * registered, and decide who sees it in service discovery.
 */
package dalmefen.xmpp;

import java.net.URI;
import java.util.Set;

import org.jivesoftware.smack.XMPPConnection;

public interface RequestHandler {
	
	/* 
	 * XMPP-REST 
	 * */
	abstract XmppRest treatRequest(XmppRest xmppRest);


	/*
	 * XMPP-PubSub
	 * */
	abstract public void setPubSub(XMPPConnection connection, URI xmppPubSubURI);

	
	/* 
	 * Service discovery 
	 * */
	public abstract String getDescription();
	
	// Null set = available for everyone
	public Set<String> interestedParties();
	
	public boolean discoverable(String jid);
}
