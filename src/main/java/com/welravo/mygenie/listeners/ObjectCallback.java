/*
 * Callback that delivers a single result of any Object type.
 */
package com.welravo.mygenie.listeners;

public interface ObjectCallback {

    public void onResult(Object result);

}
