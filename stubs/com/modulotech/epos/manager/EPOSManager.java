/* Stand-in for the cloud SDK's EPOSManager (an app part started at log-in and cleared at log-out). */
package com.modulotech.epos.manager;

public interface EPOSManager {
    void initialize();

    void clear();
}
