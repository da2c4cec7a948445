/*
 * Describes one field: its name, its type's canonical name, and unique, not-null and fake flags,
 * all false unless set.
 */
package com.evdavel.ndao.internal;

public class FieldConfig {

    public String fieldName;
    public boolean isUnique = false;
    public boolean isNotNull = false;
    public boolean isFakeField = false;
    public String typeCanonicalName;

    public FieldConfig(){};

    /**
     * Leaves isNotNull at its default of false, so callers must set it directly.
     */
    public FieldConfig(String fieldName, String typeCanonicalName, boolean isUnique, boolean isFakeField) {
        this.fieldName = fieldName;
        this.typeCanonicalName = typeCanonicalName;
        this.isUnique = isUnique;
        this.isFakeField = isFakeField;
    }
}
