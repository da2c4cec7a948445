/*
 * Serializable response holding a result string and a list of fingerprint entries, each with an
 * id, a name and a creation time; both levels are plain getter and setter holders with no checks.
 */
package com.cydedex.data.fingerprint;

import java.io.Serializable;
import java.util.List;

public class FingerListResponse implements Serializable {
    private static final long serialVersionUID = -1152573879944391025L;

    private String result;
    /**
     * Null until setData runs; nothing here supplies an empty list.
     */
    private List<FingerItem> data;

    public List<FingerItem> getData() {
        return data;
    }

    public String getResult() {
        return result;
    }

    public void setData(List<FingerItem> data) {
        this.data = data;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Nested and static so it serializes without an outer instance; it must stay Serializable for
     * a FingerListResponse holding a list of these to serialize.
     */
    public static class FingerItem implements Serializable {
        private static final long serialVersionUID = 3098398157434834877L;

        private String finger_id;
        private String finger_name;
        /**
         * A long that stays 0 until setCreate_time runs.
         */
        private long create_time;

        public long getCreate_time() {
            return create_time;
        }

        public String getFinger_id() {
            return finger_id;
        }

        public String getFinger_name() {
            return finger_name;
        }

        public void setCreate_time(long create_time) {
            this.create_time = create_time;
        }

        public void setFinger_id(String finger_id) {
            this.finger_id = finger_id;
        }

        public void setFinger_name(String finger_name) {
            this.finger_name = finger_name;
        }
    }
}
