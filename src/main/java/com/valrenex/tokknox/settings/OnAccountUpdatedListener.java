package com.valrenex.tokknox.settings;

/**
 * Implemented by the host of the account screen, which is told when the account was saved.
 */
public interface OnAccountUpdatedListener {

    void onAccountUpdated();

} // OnAccountUpdatedListener interface
