/*
 * Holds a JSONObject next to a Serializable object; the field is transient, so Java serialization
 * drops it.
 */
package com.cyvevio.util;

import java.io.Serializable;

import org.json.JSONObject;

public class JsonSerializable implements Serializable {
    private transient JSONObject jSONObject;

    public void setJSONObject(JSONObject data) {
        jSONObject = data;
    }

    public JSONObject getJSONObject() {
        return jSONObject;
    }
}
