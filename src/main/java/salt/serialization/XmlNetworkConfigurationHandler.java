/*
 * Callbacks for a configuration of type T: create it, fill it from an XML pull parser, finalize it
 * and turn it back into XML text.
 */
package salt.serialization;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public interface XmlNetworkConfigurationHandler<T> {
	T initNodeConfiguration();

	void parseNetworkConfiguration(XmlPullParser parser, T config)
			throws XmlPullParserException, IOException;

	T finalizeConfiguration(T config);

	String xmlizeNetworkConfiguration(T config);
}
