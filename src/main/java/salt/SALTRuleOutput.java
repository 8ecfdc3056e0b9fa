/*
 * Holds the right side of a rule: the final state and the ordered messages emitted when that state
 * is reached. Equality and hashing cover both.
 */
package salt;

import java.util.Arrays;

public class SALTRuleOutput {
    protected SALTState finalState;
    
    protected SALTMessage[] outputs;

    public SALTRuleOutput(SALTState final_state, SALTMessage[] outputs) {
        if (final_state == null) throw new IllegalArgumentException();
        
        this.finalState=final_state;
        
        // Storing null as an empty array makes a rule built with null outputs equal to one built
        // with an empty array.
        if (outputs != null) this.outputs=outputs;
        else this.outputs=new SALTMessage[0];
    }

    @Override
	public int hashCode() {
        return finalState.hashCode()^Arrays.hashCode(outputs);
    }

    @Override
	public boolean equals(Object o) {
        boolean result=false;
        
        if (o != null && o.getClass() == this.getClass()) {
            SALTRuleOutput ro=(SALTRuleOutput)o;

            // Arrays.equals compares elements in order, so the same messages in a different order
            // give a different output.
            result=finalState.equals(ro.finalState) &&
                Arrays.equals(outputs, ro.outputs);
        }

        return result;
    }

    public SALTMessage[] getOutputs() {
        return outputs;
    }

    public SALTState getFinalState() {
        return finalState;
    }
    
    @Override
	public String toString() {
        // Prints, for example, [oh/led(1)] -> B, or [] -> B when there are no outputs.
        return Arrays.toString(outputs)+" -> "+finalState;
    }
}
