// Stand-in for the host event center's business event: carries the publisher's variables as JSON text.
package kd.bos.bec.model;

public class KDBizEvent {
    private String variables;

    public String getVariables() {
        return variables;
    }

    public void setVariables(String variables) {
        this.variables = variables;
    }
}
