/*
 * Callback that delivers a single String result to its caller.
 */
package com.welravo.mygenie.listeners;

public interface StringCallback {
    public void onResult(String stringValue);
}
