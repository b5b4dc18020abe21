package com.welravo.mygenie.listeners;

public interface BooleanCallback {

    public void onResult(boolean result);

}
