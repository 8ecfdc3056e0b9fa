/*
 * Represents one message in a rule: a direction, a category, a message name and its parameter
 * strings. Equality and hashing always compare direction, category and name, but compare
 * parameters only for LOGIC messages. For example, two HARDWARE messages that differ only in
 * parameters are equal. toString builds a compact form from the one-letter codes of the nested
 * enums.
 */
package salt;

import java.util.Arrays;

public class SALTMessage {
    private MessageWay way;

    private MessageCategory category;

    private String message;

    private String[] parameters;

    public SALTMessage(MessageWay way, MessageCategory category,
        String message, String[] parameters)
    {
        this.way=way;
        this.category=category;
        this.message=message;
        this.parameters=parameters;
        
        // A null array becomes empty, so toString can read parameters.length safely; a non-null
        // array is stored as given and is the one getParameters returns.
        if (parameters == null) this.parameters=new String[0];
    }

    public MessageWay getWay() {
        return way;
    }

    public MessageCategory getCategory() {
        return category;
    }

    public String getMessage() {
        return message;
    }

    public String[] getParameters() {
        return parameters;
    }

    /**
     * Follows the same rule as equals, so equal messages get equal hashes; a null way, category or
     * message makes this throw NullPointerException.
     */
    @Override
	public int hashCode() {
        //compute hash code
        int hash=way.hashCode()^category.hashCode()^message.hashCode();
        
        //logic messages also depend on parameters
        if (category==MessageCategory.MESSAGE_CATEGORY_LOGIC)
            hash^=Arrays.hashCode(parameters);
        
        //return computed hash code
        return hash;
    }

    public boolean equals(Object o) {
        boolean result=false;
        
        // Requires the exact same class, so a subclass instance never equals a plain SALTMessage.
        if (o != null && o.getClass() == this.getClass()) {
            SALTMessage m=(SALTMessage)o;
            
            //satisfy generic equality
            result=(way.equals(m.way) &&
                category.equals(m.category) &&
                message.equals(m.message));
            
            //messages with LOGIC category also depend on parameters
            if (category==MessageCategory.MESSAGE_CATEGORY_LOGIC)
                result=result && Arrays.equals(parameters, m.parameters);
        }
        
        //return result
        return result;
    }
    
    /**
     * An input LOGIC message named set with parameters a and b prints as il/set(a, b); with no
     * parameters it prints il/set().
     */
    public String toString() {
    	StringBuilder builder=new StringBuilder();
    	
    	builder.append(way);
    	builder.append(category);
    	builder.append("/");
    	builder.append(message);
    	builder.append("(");
    	if (parameters.length>0) {
    	    builder.append(parameters[0]);
    	    for (int index=1; index<parameters.length; index++) {
    	        builder.append(", ");
                builder.append(parameters[index]);
    	    }
    	}
    	builder.append(")");
    	
    	return builder.toString();
    }

    public enum MessageWay {
        MESSAGE_WAY_INPUT,
        MESSAGE_WAY_OUTPUT;
        
        public String toString() {
            String s=null;

            switch (this) {
                case MESSAGE_WAY_INPUT: s="i"; break;
                case MESSAGE_WAY_OUTPUT: s="o"; break;
                default: throw new IllegalArgumentException();
            }

            return s;
        }
    }

    public enum MessageCategory {
        MESSAGE_CATEGORY_HARDWARE,
        MESSAGE_CATEGORY_EXTERNAL,
        MESSAGE_CATEGORY_LOGIC;
        
        public String toString() {
            String s=null;

            switch (this) {
                case MESSAGE_CATEGORY_HARDWARE: s="h"; break;
                case MESSAGE_CATEGORY_EXTERNAL: s="e"; break;
                case MESSAGE_CATEGORY_LOGIC: s="l"; break;
                default: throw new IllegalArgumentException();
            }

            return s;
        }
    }
}
