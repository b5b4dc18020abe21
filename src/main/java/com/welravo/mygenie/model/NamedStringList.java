/*
 * Serializable name plus a growable list of strings; the list starts empty, and addItem appends in
 * order and keeps duplicates.
 */
package com.welravo.mygenie.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NamedStringList implements Serializable{

    private String name;
    private List<String> list;

    public NamedStringList(String name) {
        this.name = name;
        this.list = new ArrayList<>();
    }

    public void addItem(String item) {
        list.add(item);
    }
}
