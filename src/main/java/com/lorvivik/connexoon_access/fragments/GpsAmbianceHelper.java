/*
 * Syncs up to two action groups with ActionGroupManager and tells a listener once both are
 * finished. Slots 0 and 1 each carry their own operation type. sync stores the caller's arrays,
 * registers this helper with the manager, and issues a create, update or delete request per slot.
 * Manager callbacks are posted to the Handler, where each one marks the pending slot done when its
 * oid or metadata matches. When both slots are done, the helper unregisters and clears the
 * listener, so syncCompleted fires at most once per sync; syncError is not called anywhere in this
 * class.
 */
package com.lorvivik.connexoon_access.fragments;

import android.os.Handler;

import com.modulotech.epos.listeners.ActionGroupManagerListener;
import com.modulotech.epos.manager.ActionGroupManager;
import com.modulotech.epos.models.ActionGroup;

public class GpsAmbianceHelper implements ActionGroupManagerListener {

    public static final int TYPE_CREATE = 0;
    public static final int TYPE_UPDATE = 1;
    public static final int TYPE_DELETE = 2;

    /**
     * Index 0 and 1 are the two slots. sync replaces actionGroup and type with the caller's
     * arrays, which need at least two entries each.
     */
    private ActionGroup[] actionGroup = {null, null};
    private int[] type = {TYPE_CREATE, TYPE_CREATE};
    /**
     * sync does not reset this array, so a slot marked done during an earlier sync on the same
     * instance stays done.
     */
    private boolean[] isDone = {false, false};

    private AmbianceHelperListener mListener;

    /**
     * Bound to the looper of the thread that creates the helper; every manager callback hops onto
     * it before reading or changing slot state.
     */
    private Handler mHandler = new Handler();

    public void sync(ActionGroup[] actionGroups, int[] type, AmbianceHelperListener listener) {
        this.actionGroup = actionGroups;
        this.type        = type;
        this.mListener   = listener;

        // Slot 1 is optional: a null second group counts as done from the start, so completion can
        // depend on slot 0 alone.
        if (actionGroup[1] == null) {
            isDone[1] = true;
        }

        startSync();
    }

    private void startSync() {
        // The manager's events credit each position; a refused or unanswered request leaves it
        // undone, so no completion is reported for it.
        ActionGroupManager.getInstance().registerListener(this);
        startForPos(0);
        startForPos(1);
    }


    private void notifyIfDone() {
        if (isDone[0] && isDone[1]) {
            ActionGroupManager.getInstance().unregisterListener(this);
            if (mListener != null) {
                mListener.syncCompleted();
                mListener = null;
            }
        }
    }

    /**
     * A null group completes its slot at once. For DELETE only slot 1 sends a request, matching
     * onActionGroupDeleted, which checks only slot 1. A type value outside 0 to 2 sends nothing.
     */
    private void startForPos(int position) {
        if (actionGroup[position] == null) {
            isDone[position] = true;
            notifyIfDone();
            return;
        }

        switch (type[position]) {
            case TYPE_CREATE:
                ActionGroupManager.getInstance().createActionGroup(actionGroup[position]);
                break;

            case TYPE_DELETE:
                if (position == 1) {
                    ActionGroupManager.getInstance().deleteActionGroup(actionGroup[position].getActionGroupOID());
                }
                break;

            case TYPE_UPDATE:
                ActionGroupManager.getInstance().updateActionGroup(actionGroup[position]);
                break;
        }
    }

    @Override
    public void onActionGroupEvent() {

    }

    /**
     * A created group's oid is not known in advance, so matching compares metadata
     * case-insensitively. While slot 0 is a pending create, each event is checked only against
     * slot 0; slot 1 is checked only after that. An oid the manager cannot resolve leaves both
     * slots unchanged.
     */
    @Override
    public void onActionGroupCreated(final String oid) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (type[0] == TYPE_CREATE && !isDone[0]) {
                    ActionGroup ag = ActionGroupManager.getInstance().getActionGroupById(oid);
                    if(ag == null){
                        return;
                    }

                    if (actionGroup[0].getMetadata().equalsIgnoreCase(ag.getMetadata())) {
                        isDone[0] = true;
                    }

                    notifyIfDone();

                } else if (type[1] == TYPE_CREATE && !isDone[1]){
                    ActionGroup ag = ActionGroupManager.getInstance().getActionGroupById(oid);
                    if(ag == null){
                        return;
                    }

                    if (actionGroup[1].getMetadata().equalsIgnoreCase(ag.getMetadata())) {
                        isDone[1] = true;
                    }

                    notifyIfDone();

                }
            }
        });

    }

    /**
     * A delete is matched by the exact oid of the slot 1 group.
     */
    @Override
    public void onActionGroupDeleted(final String oid) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (type[1] == TYPE_DELETE && !isDone[1]) {
                    if (actionGroup[1].getActionGroupOID().equals(oid)) {
                        isDone[1] = true;
                    }
                    notifyIfDone();
                }
            }
        });

    }

    /**
     * Updates follow the same slot order as creates, but match on the exact action group oid
     * instead of metadata.
     */
    @Override
    public void onActionGroupUpdated(final String oid) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (type[0] == TYPE_UPDATE && !isDone[0]) {
                    if (actionGroup[0].getActionGroupOID().equals(oid)) {
                        isDone[0] = true;
                    }
                    notifyIfDone();

                } else if (type[1] == TYPE_UPDATE && !isDone[1]){
                    if (actionGroup[1].getActionGroupOID().equals(oid)) {
                        isDone[1] = true;
                    }
                    notifyIfDone();

                }
            }
        });
    }

    public interface AmbianceHelperListener {
        void syncCompleted();
        void syncError();
    }

}
