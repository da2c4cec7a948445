/*
 * Abstract base for Serializable data items that subclasses fill in fromJsonObj and extend through
 * toJsonObj, built by reflection and copied by cloning.
 */
package com.cydedex.data.base;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class SerializableItem implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    // constructor
    public SerializableItem()
    {
        super();
    }

    /**
     * Returns null for null input or when fromJsonObj returns false; throws RuntimeException when
     * reflection cannot instantiate the class, such as one without a public no-argument
     * constructor.
     */
    @SuppressWarnings("unchecked")
    public static <T extends SerializableItem> T createFromJson(Class<T> classObj, JSONObject jsonObj)
    {
        T item = null;
        if (jsonObj != null)
        {
            try
            {
                item = classObj.newInstance();
            }
            catch (Exception e)
            {
                throw new RuntimeException(classObj.getSimpleName() + "::newInstance() failed.");
            }
            if (item != null)
            {
                if (!item.fromJsonObj(jsonObj))
                {
                    item = null;
                }
            }
        }

        return item;
    }

    /**
     * Object.clone copies fields shallowly, so mutable fields are shared with the copy; the catch
     * falls back to returning this same instance.
     */
    @SuppressWarnings("unchecked")
    public final <T extends SerializableItem> T copy() {
        SerializableItem item = null;
        try {
            item = (SerializableItem) this.clone();
        } catch (CloneNotSupportedException e) {
            item = this;
        }

        return (T) item;
    }

    public JSONObject toJsonObj() {
        return new JSONObject();
    }
    public abstract boolean fromJsonObj(JSONObject jsonObj);
}
