/*
 * Pair of strings set once by the constructor and read through getters; it is Serializable.
 */
package com.welravo.mygenie.model;

import java.io.Serializable;

public class KeyValuePair  implements Serializable {
    String key, value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
