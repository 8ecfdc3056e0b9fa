/*
 * Converts between DOM elements and XmlFSTDescription values holding an initial state, a set of
 * feature names and a list of SALTRules, and writes the same structure back as XML rooted at a
 * node element. Parsing runs top-down: parseXmlFSTDescription collects features and rules, each
 * rule finds its input and output elements, and each of those finds its messages. Lookups use
 * getElementsByTagName, which searches all descendants, so elements are found at any depth under
 * their parent. Missing required parts raise InvalidDataException, and the xmlize methods mirror
 * the parse methods without shared state.
 */
package salt.serialization;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTRule;
import salt.SALTState;

public class XmlSAXParsing {

	/**
	 * Thrown for any structural problem in a rule or message; it carries no message text.
	 */
	public static class InvalidDataException extends Exception { }

	public static class XmlFSTDescription {
		public Set<String> features;
		public String initialState;
		public List<SALTRule> rules;
	}

	/**
	 * Reads the state attribute of the given element as the initial state. The element's own tag
	 * name is not checked, and an absent attribute yields an empty string, as DOM getAttribute
	 * returns for missing attributes.
	 */
	public static XmlFSTDescription parseXmlFSTDescription(Element description) throws InvalidDataException {
		XmlFSTDescription out = new XmlFSTDescription();

		out.initialState = description.getAttribute("state");
		out.features = parseFeatures(description);
		out.rules = parseRules(description);
		
		return out;
	}

	/**
	 * A null initial state is written as state="", which parseXmlFSTDescription reads back as an
	 * empty string.
	 */
	public static String xmlizeFSTDescription(XmlFSTDescription description) {
		StringBuilder builder = new StringBuilder();

		String initialState = "";
		if (description.initialState != null) {
			initialState = description.initialState;
		}

		builder.append("<node state=\"").append(XmlUtils.escapeXML(initialState)).append("\">");
		builder.append(xmlizeFeatures(description.features));
		builder.append(xmlizeRules(description.rules));
		builder.append("</node>");

		return builder.toString();
	}

	/**
	 * Collects the name of every feature descendant; features with an empty or missing name are
	 * skipped, and duplicates collapse in the set.
	 */
	private static Set<String> parseFeatures(Element description) throws InvalidDataException {
		Set<String> features = new HashSet<String>();

		NodeList nodes = description.getElementsByTagName("feature");
		for (int i = 0; i < nodes.getLength(); ++i) {
			Element node = (Element) nodes.item(i);

			String feature = node.getAttribute("name");
			if (!"".equals(feature)) {
				features.add(feature);
			}
		}

		return features;
	} 

	private static String xmlizeFeatures(Set<String> features) {
		StringBuilder builder = new StringBuilder();

		for (String feat : features) {
			builder.append("<feature name=\"").append(XmlUtils.escapeXML(feat)).append("\"/>");
		}

		return builder.toString();
	}

	/**
	 * Rules come back in document order, and the first invalid rule aborts the whole parse.
	 */
	private static List<SALTRule> parseRules(Element description) throws InvalidDataException {
		List<SALTRule> rules = new ArrayList<SALTRule>();

		NodeList nodes = description.getElementsByTagName("rule");
		for (int i = 0; i < nodes.getLength(); ++i) {
			Element ruleElem = (Element) nodes.item(i);

			rules.add(parseRule(ruleElem));
		}

		return rules;
	}

	private static String xmlizeRules(List<SALTRule> rules) {
		StringBuilder builder = new StringBuilder();

		for (SALTRule rule : rules) {
			builder.append(xmlizeRule(rule));
		}

		return builder.toString();
	}

	/**
	 * A rule needs exactly one input and one output descendant, each with a non-empty state
	 * attribute, and at most one message under input. For example, a rule holding two output
	 * elements, or an input without a state, throws InvalidDataException.
	 */
	private static SALTRule parseRule(Element ruleElem) throws InvalidDataException {
		NodeList nodes;

		nodes = ruleElem.getElementsByTagName("input");
		if (nodes.getLength() != 1) {
			throw new InvalidDataException();
		}
		Element inputElem = (Element) nodes.item(0);

		nodes = ruleElem.getElementsByTagName("output");
		if (nodes.getLength() != 1) {
			throw new InvalidDataException();
		}
		Element outputElem = (Element) nodes.item(0);
		
		String initialState = inputElem.getAttribute("state");
		String finalState = outputElem.getAttribute("state");

		if ("".equals(initialState) || "".equals(finalState)) {
			throw new InvalidDataException();
		}

		nodes = inputElem.getElementsByTagName("message");
		if (nodes.getLength() > 1) 	{
			throw new InvalidDataException();
		}
		SALTMessage input = null;
		if (nodes.getLength() == 1) {
			input = parseMessage((Element) nodes.item(0), MessageWay.MESSAGE_WAY_INPUT);
		}

		// All message elements under output become output messages in document order; an output
		// with none is allowed.
		nodes = outputElem.getElementsByTagName("message");
		List<SALTMessage> outputs = new ArrayList<SALTMessage>();
		for (int i = 0; i < nodes.getLength(); ++i) {
			outputs.add(parseMessage((Element) nodes.item(i), MessageWay.MESSAGE_WAY_OUTPUT));
		}

		return new SALTRule(new SALTState(initialState), 
							input, 
							new SALTState(finalState), 
							outputs.toArray(new SALTMessage[0]));
	}

	/**
	 * Writes input as an open and close pair even without a message, and output self-closing when
	 * it has no messages or a null array.
	 */
	private static String xmlizeRule(SALTRule rule) {
		StringBuilder builder = new StringBuilder();

		builder.append("<rule>");
		builder.append("<input state=\"").append(XmlUtils.escapeXML(rule.getInput().getInitialState().get())).append("\">");
		builder.append(xmlizeMessage(rule.getInput().getInput()));
		builder.append("</input>");

		builder.append("<output state=\"").append(XmlUtils.escapeXML(rule.getOutput().getFinalState().get())).append("\"");
		SALTMessage[] outputs = rule.getOutput().getOutputs();
		if (outputs != null && outputs.length > 0) {
			builder.append(">");
			for (SALTMessage out : outputs) {
				builder.append(xmlizeMessage(out));
			}
			builder.append("</output>");
		} else {
			builder.append("/>");
		}

		builder.append("</rule>");

		return builder.toString();
	}

	/**
	 * Category is matched case-insensitively against external, hardware and logic; an unknown or
	 * missing category, or an empty name, throws InvalidDataException. Parameter text comes from
	 * getTextContent of each param descendant, in document order.
	 */
	private static SALTMessage parseMessage(Element message, MessageWay way) throws InvalidDataException {
		String category = message.getAttribute("category");
		MessageCategory cat = null;

		if (category.equalsIgnoreCase("external")) {
			cat = MessageCategory.MESSAGE_CATEGORY_EXTERNAL;
		} else if (category.equalsIgnoreCase("hardware")) {
			cat = MessageCategory.MESSAGE_CATEGORY_HARDWARE;
		} else if (category.equalsIgnoreCase("logic")) {
			cat = MessageCategory.MESSAGE_CATEGORY_LOGIC;
		}

		String name = message.getAttribute("name");
		if (name.equals("") || cat == null) {
			throw new InvalidDataException();
		}

		List<String> params = new ArrayList<String>();
		NodeList nodes = message.getElementsByTagName("param");
		for (int i = 0; i < nodes.getLength(); ++i) {
			Element param = (Element) nodes.item(i);
			params.add(param.getTextContent());
		}

		return new SALTMessage(way, cat, name, params.toArray(new String[0]));
	}

	/**
	 * Returns an empty string for a null message. Otherwise writes the escaped name, the
	 * lower-case category and one param element per parameter, and is self-closing when there are
	 * none.
	 */
	private static String xmlizeMessage(SALTMessage msg) {
		if (msg == null) {
			return "";
		} else {
			StringBuilder builder = new StringBuilder();
	
			String cat = "";
			switch (msg.getCategory()) {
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
	
			builder.append("<message name=\"").append(XmlUtils.escapeXML(msg.getMessage())).append("\" ");
			builder.append("category=\"").append(cat).append("\"");
	
			String[] params = msg.getParameters();
			if (params != null && params.length > 0) {
				builder.append(">");
				for (String param : params) {
					builder.append("<param>").append(XmlUtils.escapeXML(param)).append("</param>");
				}
			
				builder.append("</message>");
			} else {
				builder.append("/>");
			}
		
			return builder.toString();
		}
	}

}
