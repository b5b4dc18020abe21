/*
 * Callback with one no-argument method, execute, that runs an action.
 */
package com.welravo.mygenie.listeners;

public interface ActionCallback {

    public void execute();

}
