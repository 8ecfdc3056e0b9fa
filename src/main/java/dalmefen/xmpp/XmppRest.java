/*
 * Models an XMPP IQ carrying a REST-style exchange: either a query with a method and resource, or
 * a result with a status and message. Both kinds can also carry headers and a text body. Callers
 * build an outgoing stanza with setQuery or setResult, then setHeader and setBody, and
 * getChildElementXML writes it as a query or result element in the urn:xmpp:rest:0 namespace.
 * Incoming elements go the other way through the nested Provider, which the static block registers
 * for both names. The rest type field decides which element is written and which getters may be
 * called.
 */
package dalmefen.xmpp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import salt.serialization.XmlUtils;

public class XmppRest extends IQ {
	public static final String NAMESPACE = "urn:xmpp:rest:0";
	public static final String QUERY = "query";
	public static final String RESULT = "result";
	
	/**
	 * Stays UNKNOWN until setQuery or setResult is called; the getters for method, resource,
	 * status and message check it.
	 */
	public enum RestType {
		XMPPREST_UNKNOWN,
		XMPPREST_QUERY,
		XMPPREST_RESULT
	};

	static {
		// Runs when XmppRest is initialized, so Provider handles incoming query or result elements
		// only once this class has been initialized in the JVM.
		ProviderManager.getInstance().addIQProvider(QUERY, NAMESPACE, new Provider());
		ProviderManager.getInstance().addIQProvider(RESULT, NAMESPACE, new Provider());
	}
	
	public XmppRest() {
		// This is the only assignment of headers, so it is non-null on every instance built here.
		headers = new HashMap<String, String>();
	}
	
	public void setHeader(String field, String value) {
		// A repeated field replaces the earlier value, so each field is written at most once.
		headers.put(field, value);
	}
	
	public void setQuery(String method, String resource) {
		// The last of setQuery and setResult decides the kind; the values set by the other call
		// are kept but become unreadable through the guarded getters.
		type = RestType.XMPPREST_QUERY;
		this.method = method;
		this.resource = resource;
		this.setType(IQ.Type.GET);
	}
	
	public void setResult(int status, String message) {
		type = RestType.XMPPREST_RESULT;
		this.status = status;
		this.message = message;
		this.setType(IQ.Type.RESULT);
	}
	
	public void setBody(String body) {
		this.body = body;
	}
	
	public RestType getRestType() {
		return type;
	}
	
	public String getMethod() {
		// Throws instead of returning null when the stanza is not a query, so callers check
		// getRestType first; getResource works the same way.
		if (type != RestType.XMPPREST_QUERY)
			throw new RuntimeException("REST IQ isn't a query");
		return method;
	}
	
	public String getResource() {
		if (type != RestType.XMPPREST_QUERY)
			throw new RuntimeException("REST IQ isn't a query");
		return resource;
	}
	
	public int getStatus() {
		if (type != RestType.XMPPREST_RESULT)
			throw new RuntimeException("REST IQ isn't a result");
		return status;
	}
	
	public String getMessage() {
		if (type != RestType.XMPPREST_RESULT)
			throw new RuntimeException("REST IQ isn't a result");
		return message;
	}
	
	public String getBody() {
		return body;
	}
	
	public Map<String, String> getHeaders() {
		// Returns the live map, so entries added through it are also serialized.
		return headers;
	}
	
	@Override
	public String getChildElementXML() {
		// For example, setQuery("GET", "/a") with no headers or body gives <query method="GET"
		// resource="/a" xmlns="urn:xmpp:rest:0"></query>, if escapeXML leaves those strings
		// unchanged.
		StringBuilder buf = new StringBuilder();
		buf.append("<");
        switch (this.type)
        {
        case XMPPREST_QUERY:
        	buf.append("query method=\"").append(XmlUtils.escapeXML(method));
        	buf.append("\" resource=\"").append(XmlUtils.escapeXML(resource)).append("\"");
        	break;
        case XMPPREST_RESULT:
        	buf.append("result status=\"").append(status);
        	buf.append("\" message=\"").append(XmlUtils.escapeXML(message)).append("\"");
        	break;
        default:
        	//FIXME, throw exception
            return "";
        }
        buf.append(" xmlns=\"").append(XmppRest.NAMESPACE).append("\">");

        // HashMap iteration order is unspecified, so headers may be written in a different order
        // than they were set.
        if (headers.size() > 0) {
        	buf.append("<headers>");
        	for (Map.Entry<String, String> e : headers.entrySet()) {
        		buf.append("<header field=\"");
        		buf.append(XmlUtils.escapeXML(e.getKey())).append("\" value=\"");
        		buf.append(XmlUtils.escapeXML(e.getValue())).append("\" />");
        	}
        	buf.append("</headers>");
        }
        // An empty body writes no element, so parsing the result back gives a null body.
        if (body != null && body.length() > 0) {
        	buf.append("<body>");
        	buf.append(XmlUtils.escapeXML(body));
        	buf.append("</body>");
        }

        // Must close the same element the first switch opened.
        switch (this.type)
        {
        case XMPPREST_QUERY:
        	buf.append("</query>");
        	break;
        case XMPPREST_RESULT:
        	buf.append("</result>");
        	break;
        default:
        	//FIXME, throw exception
            return "";
        }
		return buf.toString();
	}

	/**
	 * Only the fields matching type are meaningful; the others keep these defaults or values from
	 * an earlier call.
	 */
	protected RestType type = RestType.XMPPREST_UNKNOWN;
	protected String method = null;
	protected String resource = null;
	protected int    status = 0;
	protected String message = null;
	protected HashMap<String, String> headers = null;
	protected String body = null;
	
	public static class Provider implements IQProvider
	{
	    /**
	     * Expects the parser on the headers start tag and stops at the headers end tag. It stores
	     * each header that has both field and value attributes and skips one missing either. It
	     * also stops at any other start tag, or at an end tag other than header, leaving the
	     * parser there.
	     */
	    protected void parseHeaders(XmlPullParser parser, XmppRest iq) throws XmlPullParserException, IOException {
	        int eventType = parser.next();
	        while (true) {
	        	if (eventType == XmlPullParser.START_TAG) {
	        		if (parser.getName().equals("header")) {
	        			String field = null;
	        			String value = null;
	        			for (int i=0; i<parser.getAttributeCount(); i++) {
	        				if (parser.getAttributeName(i).equals("field"))
	        					field = parser.getAttributeValue(i);
	        				else if (parser.getAttributeName(i).equals("value"))
	        					value = parser.getAttributeValue(i);
	        			}
	        			if (field != null && value != null)
	        				iq.setHeader(field, value);
	        		}
	        		else {
	        			//FIXME: throws exception for malformed XMPP-REST stanza
	        			break;
	        		}
	        	}
            	else if (eventType == XmlPullParser.END_TAG) {
            		if (parser.getName().equals("headers"))
            			break;
            		if (!parser.getName().equals("header")) {
            			//FIXME: throws exception for malformed XMPP-REST stanza
            			break;
            		}
            	}
	            eventType = parser.next();
	        }
	    }

		@Override
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			// Root attributes decide the kind; the loop below then walks the children until that
			// kind's closing tag.
			XmppRest iq = new XmppRest();
			boolean done = false;
			
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (parser.getName().equals(QUERY)) {
					String method = null;
					String resource = null;
					for (int i=0; i<parser.getAttributeCount(); i++) {
						if (parser.getAttributeName(i).equals("method"))
							method = parser.getAttributeValue(i);
						else if (parser.getAttributeName(i).equals("resource"))
							resource = parser.getAttributeValue(i);
					}
					// Both attributes are required; their order does not matter because every
					// attribute is scanned.
					if (method == null || resource == null)
						throw new Exception("Invalid XMPP-REST query stanza");
					iq.setQuery(method, resource);
				}
				else if (parser.getName().equals(RESULT)) {
					// With no status attribute, status stays 0 and fails the range check below; a
					// non-numeric value makes Integer.parseInt throw NumberFormatException.
					int status = 0;
					String message = null;
					for (int i=0; i<parser.getAttributeCount(); i++) {
						if (parser.getAttributeName(i).equals("status"))
							status = Integer.parseInt(parser.getAttributeValue(i));
						else if (parser.getAttributeName(i).equals("message"))
							message = parser.getAttributeValue(i);
					}
					// A missing message becomes an empty string, so getMessage on a parsed result
					// is never null.
					if (message == null)
						message = "";
					// Accepts 100 through 599: 404 passes, while 99 and 600 are rejected.
					if (status < 100 || status >= 600)
						throw new Exception("Invalid XMPP-REST result stanza");
					iq.setResult(status, message);
				}
				else
					return null;
			}
			
			// Other child elements are ignored: their start tags match no branch, and their end
			// tags do not end the loop.
			while (!done) {
	            int eventType = parser.next();
	            if (eventType == XmlPullParser.START_TAG) {
	                if (parser.getName().equals("headers"))
	                	parseHeaders(parser, iq);
	                else if (parser.getName().equals("body")) {
	                	// nextText leaves the parser on the body end tag, so the next iteration
	                	// moves past it.
	                	String body = parser.nextText();
	                	iq.setBody(body);
	                }
	            } 
	            else if (eventType == XmlPullParser.END_TAG) {
	            	// Only the closing tag of the parsed kind ends the loop, e.g. </result> after
	            	// a result start tag.
	            	if ((iq.getRestType() == RestType.XMPPREST_QUERY && parser.getName().equals(QUERY)) ||
	            		(iq.getRestType() == RestType.XMPPREST_RESULT && parser.getName().equals(RESULT)))
	            	done = true;
	            }
	        }
			return iq;
		}
	}

}
