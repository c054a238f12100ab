/* Stand-in for the cloud SDK's ActionGroupManagerListener (hears action group changes). */
package com.modulotech.epos.listeners;

public interface ActionGroupManagerListener {
    void onActionGroupEvent();

    void onActionGroupCreated(String oid);

    void onActionGroupDeleted(String oid);

    void onActionGroupUpdated(String oid);
}
