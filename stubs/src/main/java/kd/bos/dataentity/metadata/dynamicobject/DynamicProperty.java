// Stand-in for the host platform's dynamic property: name, value type and column of a property.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.TextProp;

/**
 * A property of a {@link DynamicObjectType}. Its type is one of text, locale, long, int, decimal,
 * boolean, date, ref (holds the pk of refEntity), entry (rows of itemType, linked to the owner
 * through linkColumn) or any (a query column holding whatever was read).
 */
public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String type;
    private final String column;
    private final String refEntity;
    private DynamicObjectType itemType;
    private String linkColumn;
    private Object defaultValue;

    public DynamicProperty(String name, String type, String column, String refEntity) {
        this.name = name;
        this.type = type;
        this.column = column;
        this.refEntity = refEntity;
    }

    /** A property of the given type; text properties are {@link TextProp}s. */
    public static DynamicProperty create(String name, String type, String column, String refEntity,
            int maxLength) {
        return "text".equals(type) ? new TextProp(name, column, maxLength)
                : new DynamicProperty(name, type, column, refEntity);
    }

    /** The same property under another name, or with other entry rows. */
    public DynamicProperty copy(String newName, DynamicObjectType newItemType) {
        int maxLength = this instanceof TextProp ? ((TextProp) this).getMaxLenth() : 0;
        DynamicProperty p = create(newName, type, column, refEntity, maxLength);
        p.setEntry(newItemType, linkColumn);
        p.setDefaultValue(defaultValue);
        return p;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getColumn() {
        return column;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    /** The value a new object starts with, as the entity's design declares it; null when none. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getLinkColumn() {
        return linkColumn;
    }

    public void setEntry(DynamicObjectType itemType, String linkColumn) {
        this.itemType = itemType;
        this.linkColumn = linkColumn;
    }

    public boolean isRef() {
        return "ref".equals(type);
    }

    public boolean isEntry() {
        return "entry".equals(type);
    }
}
