/*
 * Pairs a rule's input side (starting state and trigger message) with its output side (final state
 * and emitted messages). Equality, hashing and printing all delegate to those two parts.
 */
package salt;

public class SALTRule {
    protected SALTRuleInput input;
    
    protected SALTRuleOutput output;
    
    public SALTRule(SALTRuleInput input, SALTRuleOutput output) {
        if (input == null || output == null) throw new IllegalArgumentException();
        this.input=input;
        this.output=output;
    }

    /**
     * Builds both parts from raw values: a null state is rejected with IllegalArgumentException by
     * the part constructors, while a null message or null output array is accepted.
     */
    public SALTRule(SALTState initial_state,
        SALTMessage input,
        SALTState final_state,
        SALTMessage[] output)
    {
        this.input=new SALTRuleInput(initial_state, input);
        this.output=new SALTRuleOutput(final_state, output);
    }

    public SALTRuleInput getInput() {
        return input;
    }

    public SALTRuleOutput getOutput() {
        return output;
    }

    public int hashCode() {
        return input.hashCode()^output.hashCode();
    }

    public boolean equals(Object obj) {
        boolean result=false;
        
        if (obj != null && obj.getClass() == this.getClass()) {
            SALTRule r=(SALTRule)obj;
            result=input.equals(r.input) && output.equals(r.output);
        }
        
        return result;
    }

    /**
     * Prints, for example, A -- ie/go() -> [oh/led(1)] -> B when the states print as A and B.
     */
    public String toString() {
        return input.toString()+output.toString();
    }
}
