/*
 * Pair of public, mutable strings: a label and its value.
 */
package com.welravo.mygenie.model;

public class LabelValue {
    public String label, value;
    public LabelValue(String label, String value) {
        this.label = label;
        this.value = value;
    }
}
