// Stand-in for the host platform's text property: a text property with its maximum length.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    private final int maxLength;

    public TextProp(String name, String column, int maxLength) {
        super(name, "text", column, null);
        this.maxLength = maxLength;
    }

    public int getMaxLenth() {
        return maxLength;
    }
}
