/*
 * Turns raw HTTP results (an int result code plus a JSON body) into typed callbacks. Each nested
 * callback class implements HttpResultListener. On success it parses the body's "data" field into
 * a list or a single object of a given item class, and some also read an "addition" field as an
 * int or a string. It then hands the code and the parsed values to the caller's listener. Parse
 * errors are caught and printed, and the listener is still called from a finally block with
 * whatever values were set, so callers must handle null data even for a success code.
 */
package com.cydedex.api;

import com.cydedex.data.base.ParcelableItem;
import com.cydedex.data.base.SerializableItem;
import com.cydedex.http.RequestManager.HttpResultListener;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.JsonUtil;

import java.util.List;

import org.json.JSONObject;

public class HttpCallbacks {

    public interface ResultCallback {

        void onResult(int result);
    }

    protected static class SimpleCallback implements HttpResultListener {

        ResultCallback listener;

        public SimpleCallback(ResultCallback l) {
            listener = l;
        }

        @Override
        public void onHttpResult(int result, JSONObject json) {
            // The listener is cleared after it is called, which makes the callback one-shot; any
            // later onHttpResult call does nothing.
            if (listener != null) {
                listener.onResult(result);
                listener = null;
            }
        }
    }

    public interface ListResultCallback<T extends SerializableItem> {

        void onResult(int result, List<T> list);
    }

    /**
     * The constructor used decides which one of the three listener fields is set; the other two
     * stay null, so only that listener is notified.
     */
    protected static class ListCallback<T extends SerializableItem> implements HttpResultListener {

        private final Class<T> dataClass;
        private ListResultCallback<T> listener;
        private ListIntResultListener<T> intListener;
        private ListStringResultListener<T> stringListener;

        public ListCallback(Class<T> dataClass, ListResultCallback<T> l) {
            this.dataClass = dataClass;
            listener = l;
            intListener = null;
            stringListener = null;
        }

        public ListCallback(Class<T> dataClass, ListIntResultListener<T> l) {
            this.dataClass = dataClass;
            listener = null;
            intListener = l;
            stringListener = null;
        }

        public ListCallback(Class<T> dataClass, ListStringResultListener<T> l) {
            this.dataClass = dataClass;
            listener = null;
            intListener = null;
            stringListener = l;
        }

        @Override
        public void onHttpResult(int result, JSONObject json) {
            // These defaults reach the listener whenever the result is not a success or parsing
            // throws: a null list, num -1 and str "0".
            List<T> data = null;
            int num = -1;
            String str = "0";
            try {
                if (ResponseUtils.isSuccess(result)) {
                    data = JsonUtil.getSerializableList(json, "data", dataClass);
                    // "addition" is read only when the matching listener is present; if the key is
                    // absent, the default value is kept.
                    if (intListener != null && json.has("addition")) {
                        num = json.getInt("addition");
                    }
                    if (stringListener != null && json.has("addition")) {
                        str = json.getString("addition");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                // Each listener is nulled after its call, so a repeated delivery to the same
                // instance is ignored.
                if (listener != null) {
                    listener.onResult(result, data);
                    listener = null;
                }
                if (intListener != null) {
                    intListener.onListResultWithInt(result, data, num);
                    intListener = null;
                }
                if (stringListener != null) {
                    stringListener.onListResultWithString(result, data, str);
                    stringListener = null;
                }
            }
        }
    }


    public interface ItemCallback<T extends ParcelableItem> {

        void onResult(int result, List<T> list);
    }

    /**
     * Mirrors ListCallback for ParcelableItem types, parsing "data" with getParcelableList
     * instead; unlike ListCallback it is public.
     */
    public static class ParcelableListCallback<T extends ParcelableItem> implements HttpResultListener {

        private Class<T> dataClass;
        private ItemCallback<T> listener;
        private ParcelableListIntResultListener<T> intListener;

        public ParcelableListCallback(Class<T> dataClass, ItemCallback<T> l) {
            this.dataClass = dataClass;
            listener = l;
            intListener = null;
        }

        @Override
        public void onHttpResult(int result, JSONObject json) {
            List<T> list = null;
            int num = -1;
            try {
                // Failure codes skip parsing entirely, so the listener receives the code with a
                // null list.
                if (ResponseUtils.isSuccess(result)) {
                    list = JsonUtil.getParcelableList(json, "data", dataClass);
                    if (intListener != null && json.has("addition")) {
                        num = json.getInt("addition");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (listener != null) {
                    listener.onResult(result, list);
                    listener = null;
                }
                if (intListener != null) {
                    intListener.onListResultWithInt(result, list, num);
                    intListener = null;
                }
            }
        }
    }

    public interface ParcelableListIntResultListener<T extends ParcelableItem> {
        void onListResultWithInt(int result, List<T> list, int num);
    }

    public interface ObjectResultListener<T extends SerializableItem> {

        void onObjectResult(int result, T obj);
    }

    protected static class ObjectCallback<T extends SerializableItem> implements HttpResultListener {

        private final Class<T> dataClass;
        private final ObjectResultListener<T> listener;

        public ObjectCallback(Class<T> dataClass, ObjectResultListener<T> l) {
            this.dataClass = dataClass;
            listener = l;
        }

        @Override
        public void onHttpResult(int result, JSONObject json) {
            T data = null;
            try {
                if (ResponseUtils.isSuccess(result)) {
                    // json is replaced by its nested "data" object before the item is built. If
                    // "data" is missing or is not an object, getJSONObject throws and the listener
                    // gets null.
                    json = json.getJSONObject("data");
                    data = SerializableItem.createFromJson(dataClass, json);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                // This listener is final and is never cleared, so unlike the list callbacks, every
                // call to onHttpResult reports again.
                if(listener != null){
                    listener.onObjectResult(result,data);
                }
            }

        }
    }

    public interface ParcelableObjectResultListener<T extends ParcelableItem> {

        void onObjectResult(int result, final T obj);
    }

    public interface ListIntResultListener<T extends SerializableItem> {
        void onListResultWithInt(int result, List<T> list, int num);
    }

    public interface ListStringResultListener<T extends SerializableItem> {
        void onListResultWithString(int result, List<T> list, String str);
    }

}
