/*
 * Holds the left side of a rule: the state it starts from and the message that triggers it. The
 * message may be null, but the state may not.
 */
package salt;

public class SALTRuleInput {
    protected SALTState initialState;
    
    protected SALTMessage input;

    public SALTRuleInput(SALTState initial_state, SALTMessage input) {
        if (initial_state == null) throw new IllegalArgumentException();
        this.initialState=initial_state;
        this.input=input;
    }

    public int hashCode() {
        //compute hash code
        int hash=initialState.hashCode();
        // A null message adds nothing, so the hash is then just the state's hash.
        if (input != null) hash^=input.hashCode();
        
        //return hash code
        return hash;
    }
    
    public boolean equals(Object o) {
        boolean result=false; 
        
        if (o != null && o.getClass() == this.getClass()) {
            SALTRuleInput ri=(SALTRuleInput)o;
            
            // Two inputs that both have null messages are equal when their states are equal.
            result=(
                ((input == null)?(ri.input == null):input.equals(ri.input)) &&
                initialState.equals(ri.initialState)
            );
        }
        
        return result;
    }

    public SALTState getInitialState() {
        return initialState;
    }

    public SALTMessage getInput() {
        return input;
    }
    
    public String toString() {
        // Prints, for example, A -- ie/go() -> ; a null message prints as null.
        return initialState+" -- "+input+" -> ";
    }

}
