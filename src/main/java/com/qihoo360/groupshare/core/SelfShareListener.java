/*
 * Callbacks for a self share being created with a name, failing, or stopping.
 */
package com.qihoo360.groupshare.core;

public interface SelfShareListener {
    void onSelfShareCreated(String name);

    void onSelfShareCreateFailed();

    void onSelfShareStopped();
}
