/*
 * Abstract base for Parcelable data items that are built from a JSONObject and copied by cloning.
 */
package com.cydedex.data.base;

import android.os.Parcelable;

import org.json.JSONObject;

public abstract class ParcelableItem implements Parcelable, Cloneable
{
    // constructor
    public ParcelableItem()
    {
        super();
    }

    /**
     * Returns null for a null jsonObj or when fromJsonObj returns false, and throws
     * RuntimeException if reflection cannot instantiate the class.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ParcelableItem> T createFromJson(Class<T> classObj, JSONObject jsonObj) {
        T item = null;
        if (jsonObj != null) {
            try {
                item = classObj.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(classObj.getSimpleName()
                        + "::newInstance() failed.");
            }
            if (item != null) {
                if (!item.fromJsonObj(jsonObj)) {
                    item = null;
                }
            }
        }

        return item;
    }

    /**
     * The class implements Cloneable, so Object.clone does not throw here; T is unchecked, so a
     * mismatched type fails at the caller.
     */
    @SuppressWarnings("unchecked")
    public final <T extends ParcelableItem> T copy() {
        ParcelableItem item = null;
        try {
            item = (ParcelableItem) this.clone();
        } catch (CloneNotSupportedException e) {
            item = this;
        }

        return (T) item;
    }

    public abstract boolean fromJsonObj(JSONObject jsonObj);
}
