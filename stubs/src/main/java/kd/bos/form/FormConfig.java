// Stand-in for the host platform's form configuration: here every form is the form of the entity with the same number.
package kd.bos.form;

public class FormConfig {
    private final String entityTypeId;

    FormConfig(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
