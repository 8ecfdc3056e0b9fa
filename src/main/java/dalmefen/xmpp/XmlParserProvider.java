package dalmefen.xmpp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Source of pull parsers for the XMPP-REST bodies. Callers set namespace processing themselves.
 */
public class XmlParserProvider {

	/**
	 * Gives a new parser on each call.
	 * 
	 * @exception RuntimeException
	 *                if no parser can be created
	 */
	public static XmlPullParser getParser() {
		try {
			return XmlPullParserFactory.newInstance().newPullParser();
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		}
	}
}
