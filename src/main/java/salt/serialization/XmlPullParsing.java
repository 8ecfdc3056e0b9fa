/*
 * Reads and writes node configurations and node descriptions as XML through an XmlPullParser,
 * converting between SALTRule objects and the configuration, rule, input, output, message and
 * param elements. Each parse method expects the parser on its element's start tag and returns with
 * the parser on that element's end tag. Because of this, callers nest by handing the same parser
 * down: parseNodeConfiguration calls parseRule, which calls parseMessage. The private XmlRule and
 * XmlMessage classes hold fields while parsing or writing and convert to and from the SALT types.
 * Network content is delegated to an XmlNetworkConfigurationHandler, which is initialised, fed and
 * finalised around each parse.
 */
package salt.serialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTRule;
import salt.SALTState;

public class XmlPullParsing {
    
    /**
     * Element names shared by the parse and xmlize methods, so changing one changes both the XML
     * that is accepted and the XML that is produced.
     */
    private final static String RULE = "rule";	
    private final static String CONFIGURATION = "configuration";

    private final static String MESSAGE = "message";
    /**
     * Root element name of a node description, read by parseNodeDescription and written by
     * xmlizeNodeDescription.
     */
    private final static String DESCRIPTION = "dalmefen";

    
    /**
     * Parsed node description: the name attribute, the handler's network configuration and the
     * feature names; the HashSet drops duplicate features and gives no fixed order when they are
     * written back.
     */
    public static class XmlNodeDescription<T> {
        public String name;
        public T network;
        public Collection<String> features = new HashSet<String>();
    }
	


    /**
     * Mutable holder for one message while it is parsed or written; category stays null until a
     * recognised category attribute is seen.
     */
    private static class XmlMessage {
        public String name;
        public String[] params;
        public MessageCategory category = null;

        /**
         * Builds the SALTMessage for the given direction. A message whose category attribute was
         * missing or not one of external, hardware or logic, or that had no name attribute, fails
         * here with a RuntimeException rather than during parsing.
         */
        public SALTMessage toSALT(MessageWay way) {
            if (category == null) {
                throw new RuntimeException("Category is not defined");
            }
            if (name == null) {
                throw new RuntimeException("Name is not defined");
            }

            return new SALTMessage(way, category, name, params);
        }

        /**
         * Returns null for a null message, which xmlizeMessage later turns into an empty string;
         * this is how a rule without an input message is written back.
         */
        public static XmlMessage fromSALT(SALTMessage saltMsg) {
            XmlMessage msg = null;
            if (saltMsg == null) {
                msg = null;
            } else {
                msg = new XmlMessage();

                msg.name = saltMsg.getMessage();
                msg.category = saltMsg.getCategory();
                msg.params = saltMsg.getParameters();
            }

            return msg;
        }
    }

    /**
     * Mutable holder for one rule: the input state and optional single input message, and the
     * output state with its output messages in document order.
     */
    private static class XmlRule {
        public String inputState = null;
        public XmlMessage inputMessage = null;

        public String outputState = null;
        public List<XmlMessage> outputMessages = new ArrayList<XmlPullParsing.XmlMessage>();

        /**
         * Converts every output message with the output direction and the input message, if
         * present, with the input direction; a rule without an input message gets a null input.
         */
        public SALTRule toSALT() {
            List<SALTMessage> messages = new ArrayList<SALTMessage>();
            for (XmlMessage message : outputMessages) {
                messages.add(message.toSALT(MessageWay.MESSAGE_WAY_OUTPUT));
            }

            SALTMessage input = null;
            if (inputMessage != null) {
                input = inputMessage.toSALT(MessageWay.MESSAGE_WAY_INPUT);
            }

            return new SALTRule(new SALTState(inputState), input, new SALTState(outputState), messages.toArray(new SALTMessage[0]));
        }

        /**
         * Copies the state names and messages out of a SALTRule; a null input message stays null.
         */
        public static XmlRule fromSALT(SALTRule saltRule) {
            XmlRule rule = new XmlRule();

            rule.inputState = saltRule.getInput().getInitialState().get();
            rule.inputMessage = XmlMessage.fromSALT(saltRule.getInput().getInput());

            rule.outputState = saltRule.getOutput().getFinalState().get();

            for (SALTMessage out : saltRule.getOutput().getOutputs()) {
                rule.outputMessages.add(XmlMessage.fromSALT(out));
            }

            return rule;
        }
    }

    /**
     * Result of parseNodeConfiguration: the initial attribute, the handler's finalised network
     * configuration and the rules in document order.
     */
    public static class XmlNodeConfiguration<T> {
        public String initial;
        public T networkConfiguration;
        public List<SALTRule> rules = new ArrayList<SALTRule>();
    }

    /**
     * Requires the parser on the configuration start tag. Each later start tag named rule becomes
     * a SALTRule. Any other start tag the loop reaches is passed to the handler with the parser
     * still on it, and the handler decides how much to consume. On the closing configuration tag,
     * the handler's finalizeConfiguration result replaces the working configuration and the method
     * returns.
     */
    public static <T> XmlNodeConfiguration<T> parseNodeConfiguration(XmlPullParser parser, 
                                                                     XmlNetworkConfigurationHandler<T> networkParser) 
        throws XmlPullParserException, IOException {

        XmlNodeConfiguration<T> configuration = new XmlNodeConfiguration<T>();
        configuration.networkConfiguration = networkParser.initNodeConfiguration();
    
        int event = parser.getEventType();
        if (event != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("START_TAG expected");
        }

        if (!parser.getName().equals(CONFIGURATION)) {
            throw new XmlPullParserException("configuration expected");
        }

        // Only the initial attribute is read; other attributes are ignored, and initial stays null
        // when it is absent.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeName(i).equals("initial")) {
                configuration.initial = parser.getAttributeValue(i);
            }
        }

        while (true) {
            event = parser.next();
            if (event == XmlPullParser.END_TAG && parser.getName().equals(CONFIGURATION)) {
                configuration.networkConfiguration = networkParser.finalizeConfiguration(configuration.networkConfiguration);
                return configuration;
            }

            if (event == XmlPullParser.START_TAG) {
                if (parser.getName().equals(RULE)) {
                    // parseRule consumes up to its own </rule>, so the next call to next() continues
                    // after the rule.
                    configuration.rules.add(parseRule(parser));
                } else {
                    networkParser.parseNetworkConfiguration(parser, configuration.networkConfiguration);
                }
            }
        }
    }
	

    /**
     * Writes the configuration root with its escaped initial attribute, then every rule followed
     * by the handler's XML as child content. Rules come before the network XML, and
     * parseNodeConfiguration accepts either order because it dispatches on each start tag's name.
     */
    public static <T> String xmlizeNodeConfiguration(XmlNodeConfiguration<T> nodeConfig, XmlNetworkConfigurationHandler<T> netConfig) {
        StringBuilder builder = new StringBuilder();

        builder.append("<").append(CONFIGURATION).append(" initial=\"").append(XmlUtils.escapeXML(nodeConfig.initial)).append("\"");

        String xmlNet = netConfig.xmlizeNetworkConfiguration(nodeConfig.networkConfiguration);

        // With no rules and an empty network string the element is self-closing, for example
        // <configuration initial="s0"/>.
        if (nodeConfig.rules.size() > 0 || xmlNet.length() > 0) {
            builder.append(">");
            for (SALTRule rule : nodeConfig.rules) {
                XmlRule xmlRule = XmlRule.fromSALT(rule);
                builder.append(xmlizeRule(xmlRule));
            }
            builder.append(xmlNet);

            builder.append("</").append(CONFIGURATION).append(">");
        } else {
            builder.append("/>");
        }
		
        return builder.toString();
    }

    /**
     * Requires the parser on a message start tag and returns with it on the matching end tag. The
     * name and category attributes are read. Category is matched case-insensitively, so Logic and
     * LOGIC both give MESSAGE_CATEGORY_LOGIC, while an unknown value leaves it null.
     */
    private static XmlMessage parseMessage(XmlPullParser parser)
        throws XmlPullParserException, IOException {

        XmlMessage msg = new XmlMessage();

        int event = parser.getEventType();
        if (event != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("INPUT_TAG expected");
        }

        if (!parser.getName().equals(MESSAGE)) {
            throw new XmlPullParserException("message expected");
        }
	
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeName(i).equals("name")) {
                msg.name = parser.getAttributeValue(i);
            }
            if (parser.getAttributeName(i).equals("category")) {
                String cat = parser.getAttributeValue(i);
                if (cat.equalsIgnoreCase("external")) {
                    msg.category = MessageCategory.MESSAGE_CATEGORY_EXTERNAL;
                } else if (cat.equalsIgnoreCase("hardware")) {
                    msg.category = MessageCategory.MESSAGE_CATEGORY_HARDWARE;
                } else if (cat.equalsIgnoreCase("logic")) {
                    msg.category = MessageCategory.MESSAGE_CATEGORY_LOGIC;
                }
            }
        }
	

        // The text of each param start tag is collected in order. nextText leaves the parser on
        // the param end tag, so the loop resumes after it; other child elements are stepped over
        // without effect.
        List<String> params = new ArrayList<String>();

        while (true) {
            event = parser.next();
    
            if (event == XmlPullParser.START_TAG) {
                if (parser.getName().equals("param")) {
                    params.add(parser.nextText());
                }
            } else if ((event == XmlPullParser.END_TAG) && parser.getName().equals(MESSAGE)) {
                msg.params = params.toArray(new String[0]);
                return msg;
            }
        }
    }

    /**
     * Returns an empty string for a null message, so an input without a message is written empty.
     * Name and parameters are escaped with XmlUtils.escapeXML, and the category is written in
     * lower case, matching what parseMessage accepts.
     */
    private static String xmlizeMessage(XmlMessage msg) {
        if (msg == null) {
            return "";
        } else {
            StringBuilder builder = new StringBuilder();
	
            String cat = "";
            switch (msg.category) {
            case MESSAGE_CATEGORY_HARDWARE:
                cat = "hardware";
                break;
            case MESSAGE_CATEGORY_EXTERNAL:
                cat = "external";
                break;
            case MESSAGE_CATEGORY_LOGIC:
                cat = "logic";
                break;
            }
	
            builder.append("<").append(MESSAGE).append(" name=\"").append(XmlUtils.escapeXML(msg.name)).append("\" ");
            builder.append("category=\"").append(cat).append("\"");
	
            // A message with no parameters, or with a null parameter array, is written as a
            // self-closing element.
            if (msg.params != null && msg.params.length > 0) {
                builder.append(">");
                for (String param : msg.params) {
                    builder.append("<param>").append(XmlUtils.escapeXML(param)).append("</param>");
                }
			
                builder.append("</").append(MESSAGE).append(">");
            } else {
                builder.append("/>");
            }
		
            return builder.toString();
        }
    }
	
    /**
     * Requires the parser on a rule start tag. The very next event must be the input start tag,
     * and after the input end tag the next event must be the output start tag. So no text,
     * whitespace included, may sit between those tags; xmlizeRule writes none.
     */
    private static SALTRule parseRule(XmlPullParser parser)
        throws XmlPullParserException, IOException {

        XmlRule rule = new XmlRule();

        int event = parser.getEventType();
        if (event != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("START_TAG expected");
        }
	
        if (!parser.getName().equals(RULE)) {
            throw new XmlPullParserException("rule expected");
        }
	
        event = parser.next();
        if (event != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("START_TAG expected");
        }
	
        if (!parser.getName().equals("input")) {
            throw new XmlPullParserException("input expected");
        }
	
        // Only the state attribute is read; it stays null when it is absent.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeName(i).equals("state")) {
                rule.inputState = parser.getAttributeValue(i);
            }
        }
				
		
        while (true) {
            event = parser.next();
	    
            if ((event == XmlPullParser.END_TAG && parser.getName().equals("input"))) {
                break;
            }
	    
            // A second message inside input is rejected.
            if (event == XmlPullParser.START_TAG && parser.getName().equals(MESSAGE)) {
                if (rule.inputMessage != null) {
                    throw new XmlPullParserException("Only one input allowed");
                }
		
                rule.inputMessage = parseMessage(parser);
            }
        }


        event = parser.next();
        if (event != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("START_TAG expected");
        }
	
        if (!parser.getName().equals("output")) {
            throw new XmlPullParserException("output expected");
        }
	
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeName(i).equals("state")) {
                rule.outputState = parser.getAttributeValue(i);
            }
        }
	
        // Every message start tag inside output becomes an output message, kept in document order.
        while (true) {
            event = parser.next();
	    
            if ((event == XmlPullParser.END_TAG) && parser.getName().equals("output")) {
                break;
            }
	    
            if (event == XmlPullParser.START_TAG && parser.getName().equals(MESSAGE)) {
                rule.outputMessages.add(parseMessage(parser));
            }
        }
	
        // Skips anything after the output end tag up to the rule end tag, leaving the parser where
        // parseNodeConfiguration expects it.
        while (true) {
            event = parser.next();
            if (event == XmlPullParser.END_TAG && parser.getName().equals(RULE)) {
                break;
            }
        }

        return rule.toSALT();
    }

    /**
     * Always writes input as an open and close pair, even without a message, while output is
     * self-closing when it has no messages. Nothing is written between tags, which parseRule
     * depends on.
     */
    private static String xmlizeRule(XmlRule rule) {
        StringBuilder builder = new StringBuilder();
        builder.append("<").append(RULE).append(">");
    
        builder.append("<input state=\"").append(XmlUtils.escapeXML(rule.inputState)).append("\">");
        builder.append(xmlizeMessage(rule.inputMessage));
        builder.append("</input>");

        builder.append("<output state=\"").append(XmlUtils.escapeXML(rule.outputState)).append("\"");
        if (rule.outputMessages.size() > 0) {
            builder.append(">");

            for (XmlMessage msg : rule.outputMessages) {
                builder.append(xmlizeMessage(msg));
            }
            builder.append("</output>");
        } else {
            builder.append("/>");
        }


        builder.append("</").append(RULE).append(">");

        return builder.toString();
    }
	



    // <dalmefen>
    //    config
    // </dalmefen>
    //
    // Description of node
    //
    public static <T> XmlNodeDescription<T> parseNodeDescription(XmlPullParser parser, XmlNetworkConfigurationHandler<T> networkParser)
        throws XmlPullParserException, IOException {

        // The network configuration of a description is read while the parser is on the <dalmefen>
        // start tag, so the handler works from that element's attributes. xmlizeNodeDescription
        // writes the network configuration inside the start tag to match.
        XmlNodeDescription<T> description = new XmlNodeDescription<T>();
        description.network = networkParser.initNodeConfiguration();
    
        int event = parser.getEventType();
    
        if (event != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("START_TAG expected");
        }
    
        if (!parser.getName().equals(DESCRIPTION)) {
            throw new XmlPullParserException("dalmefen expected");
        }
    
        // Only the name attribute is kept; every attribute is also printed to standard output.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            System.out.println("" + parser.getAttributeName(i) + "/" + parser.getAttributeValue(i));
            if (parser.getAttributeName(i).equals("name")) {
                description.name = parser.getAttributeValue(i);
            }
        }
    
        // The handler is called once, on the start tag, before any child is read, and its
        // finalised result replaces the initial value.
        networkParser.parseNetworkConfiguration(parser, description.network);
        description.network = networkParser.finalizeConfiguration(description.network);

        // Rejects the description only when it has neither a name nor a network configuration.
        if (description.name == null && description.network == null) {
            throw new XmlPullParserException("Missing network configuration");
        }

        //
        // Parse features
        //
        do
        {
	
            // Collects the name of every <feature> element, at any depth, until </dalmefen>. A
            // feature without a name attribute adds nothing.
            event = parser.next();
	
            if (event == XmlPullParser.END_TAG && parser.getName().equals(DESCRIPTION)) {
                break;
            }
	
            if (event == XmlPullParser.START_TAG) {
                if (parser.getName().equals("feature")) {
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if (parser.getAttributeName(i).equals("name")) {
                            description.features.add(parser.getAttributeValue(i));
                        }
                    }
                }
            }
        } while (true);
	
	
        return description;
    }
	
	
    /**
     * Writes the root with an optional escaped name, then the handler's network text after a
     * space, then one self-closing feature element per feature. Without features the root is
     * self-closing, for example <dalmefen name="n"/>.
     */
    public static <T> String xmlizeNodeDescription(XmlNodeDescription<T> description, XmlNetworkConfigurationHandler<T> configHandler) {

        StringBuilder builder = new StringBuilder();
        builder.append("<").append(DESCRIPTION);
        if (description.name != null) {
            builder.append(" name=\"").append(XmlUtils.escapeXML(description.name)).append("\"");
        }
		
        if (description.network != null) {
            builder.append(" ").append(configHandler.xmlizeNetworkConfiguration(description.network));
            System.out.println(builder);
        }
		
        if (description.features.size() > 0) {
            builder.append(">");
            for (String feature : description.features) {
                builder.append("<feature name=\"").append(XmlUtils.escapeXML(feature)).append("\"/>");
            }
			
            builder.append("</").append(DESCRIPTION).append(">");
        } else {
            builder.append("/>");
        }
	
        return builder.toString();
    }
	

}
