package salt;

/**
 * A state of the machine, known by its name alone. Hash and equality delegate to the name.
 */
public class SALTState {
    private String name;

    public SALTState(String name) {
        this.name=name;
    }

    public String get() {
        return name;
    }

    public int hashCode() {
        return name.hashCode();
    }

    public boolean equals(Object o) {
        boolean result=false;
        
        if (o != null && o.getClass() == this.getClass()) {
            result=name.equals(((SALTState)o).name);
        }
        
        return result;
    }

    public String toString() {
        return name;
    }
}
