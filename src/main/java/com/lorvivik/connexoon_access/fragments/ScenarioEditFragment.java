/*
 * Edits the scenario tied to one ambiance position and saves it as an action group. On load,
 * getSelectedDevice looks for that position's group, first by the id the ambiance helper stores
 * and then by matching metadata. It preloads that group's actions, or each ambiance device's
 * default action when no group exists. On save, update either creates or updates the group through
 * ActionGroupManager, shows a progress dialog and registers this fragment as a listener.
 * onActionGroupEvent then dismisses the dialog and leaves the screen once, guarded by isPopped.
 * Listeners are unregistered when the screen leaves, on gateway sync failure and in onDestroyView.
 */
package com.lorvivik.connexoon_access.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.modulotech.epos.device.Device;
import com.modulotech.epos.listeners.ActionGroupManagerListener;
import com.modulotech.epos.listeners.GatewayManagerListener;
import com.modulotech.epos.manager.ActionGroupManager;
import com.modulotech.epos.manager.DeviceManager;
import com.modulotech.epos.manager.GatewayManager;
import com.modulotech.epos.models.Action;
import com.modulotech.epos.models.ActionGroup;
import com.modulotech.epos.utils.JSONUtils;
import com.lorvivik.connexoon.Connexoon;
import com.lorvivik.connexoon.config.ConfigManager;
import com.lorvivik.connexoon.device.interfaces.CAmbianceDevice;
import com.lorvivik.connexoon.enums.CEnums;
import com.lorvivik.connexoon.fragments.ConnexoonScenarioEditFragment;
import com.lorvivik.connexoon.parser.ActionGroupMetaDataParser;
import com.lorvivik.connexoon_access.ConnexoonA;
import com.lorvivik.connexoon_access.R;

import java.util.ArrayList;
import java.util.List;

public class ScenarioEditFragment extends ConnexoonScenarioEditFragment implements
        AdapterView.OnItemClickListener,ActionGroupManagerListener,GatewayManagerListener  {

    public static String TAG = ScenarioEditFragment.class.getSimpleName();
    /**
     * Ambiance position. It drives the group lookup, the metadata "position" field and the default
     * ambiance type.
     */
    private int mPosition = 0;
    /**
     * Group found for this position, or null. Null makes update() create a group instead of
     * updating one, and sends onActionGroupEvent to checkIfActionGroupCreated.
     */
    private ActionGroup mActionGroup = null;
    /**
     * Phone id captured in newInstance and written as the metadata phoneId, so a saved group is
     * matched again only from the same phone.
     */
    private String imei;
    private Dialog progressDialog;
    private int[] names=new int[]{
            R.string.connexoon_access_ambiance_home,
            R.string.connexoon_access_ambiance_leave,
            R.string.connexoon_access_ambiance_lock,
            R.string.connexoon_access_ambiance_unlock };
    private final Handler mHandler = new Handler();
    /**
     * Set once the screen has left, so that later action group events do not pop the back stack a
     * second time.
     */
    private boolean isPopped ;
    /**
     * Sets the same position on both mPosition and the inherited mAmbiancePosition, and captures
     * the phone id at creation time.
     */
    public static ScenarioEditFragment newInstance(String name, int position) {
        ScenarioEditFragment scenarioEditFragment = new ScenarioEditFragment();
        scenarioEditFragment.setName(name);
        scenarioEditFragment.mPosition = position;
        scenarioEditFragment.mAmbiancePosition = position;
        scenarioEditFragment.imei=Connexoon.getImei();
        return scenarioEditFragment;
    }

    @Override
    protected void getSelectedDevice() {


        List<ActionGroup> actionGroups = ActionGroupManager.getInstance().getActionGroups();
        List<ActionGroup> requiredGroup = getGroupForPosition(mPosition, ConnexoonA.TAG, actionGroups);

        // Only the first group is used. getGroupForPosition never returns more than one anyway.
        if (requiredGroup != null && requiredGroup.size() != 0) {
            mActionGroup = requiredGroup.get(0);
        }


        if (mActionGroup != null) {
            // The existing group's actions become the initial selection, and its metadata is
            // handed to the base class parser.
            mSelectedList.addAll(mActionGroup.getActions());
            String metaData = mActionGroup.getMetadata();
            parseMetaData(metaData);

        } else {
            List<Device> devices = DeviceManager.getInstance().getDevices();
            // With no device list, mSelectedList is left untouched and the screen opens with
            // nothing preselected.
            if (devices == null)
                return;
            // Cleared before the defaults are added, so only default ambiance actions end up in
            // the list.
            mSelectedList.clear();
            for (Device dev : devices) {
                if (!(dev instanceof CAmbianceDevice))
                    continue;
                // Position 3 uses the BottomLeft defaults and every other position uses
                // BottomRight; for example, position 2 gives BottomRight. Devices returning no
                // default action are skipped.
                Action action = ((CAmbianceDevice) dev).getDefaultActionForAmbiance(mPosition == 3 ? CEnums.AmbianceType.BottomLeft : CEnums.AmbianceType.BottomRight, false);
                if (action != null)
                    mSelectedList.add(action);
            }
        }
    }



    /**
     * Returns null only when availableGroups is null, otherwise a list of zero or one group. The
     * type compared against is always ConnexoonA.TAG.
     */
    public static List<ActionGroup> getGroupForPosition(int position, String connexoonType, List<ActionGroup> availableGroups) {


        if (availableGroups != null) {

            List<ActionGroup> clist = new ArrayList<>();
            String ownPhoneId=Connexoon.getImei();
            //Use the scenario already known for this position, if any
            String scenarioOId=Connexoon.AMBIANCE_HELPER.getScenarioForPosition(position,true);
            if(scenarioOId!=null) {
                // If the stored id no longer resolves to a group, the lookup falls through to the
                // metadata scan instead of returning empty.
                ActionGroup g = ActionGroupManager.getInstance().getActionGroupById(scenarioOId);
                if(g!=null){
                    clist.add(g);
                    return clist;
                }
            }
            // Otherwise match the metadata of all action groups
            for (ActionGroup actionGroup : availableGroups) {
                String metadata = actionGroup.getMetadata();
                String connexoonTypeFound = ActionGroupMetaDataParser.getConnexoonTypeFromMetaData(metadata);
                int positionFound = ActionGroupMetaDataParser.getPositionFromMetaData(metadata);
                String phoneId=ActionGroupMetaDataParser.getPhoneId(metadata);
                // Position, type (case-insensitive) and phone id must all match, and a missing
                // phoneId never matches. The first match wins.
                if (positionFound == position && ConnexoonA.TAG.equalsIgnoreCase(connexoonTypeFound) && phoneId!=null && phoneId.equals(ownPhoneId)) {
                    clist.add(actionGroup);
                    break;
                }
            }
            return clist;
        }
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered so that a gateway sync failure can dismiss the progress dialog shown while
        // saving.
        GatewayManager.getInstance().registerListener(this);
        // Hides the bottom bar and the time, presence, sun, thermal and window sections, leaving
        // only device action selection.
        mBottom.setVisibility(View.GONE);
        mLayTime.setVisibility(View.GONE);
        mLayPres.setVisibility(View.GONE);
        mLaySun.setVisibility(View.GONE);
        mLayTherm.setVisibility(View.GONE);
        mLayWin.setVisibility(View.GONE);
    }

    @Override
    protected void getListSelectors() {
        mSelectedBitmapResource = R.drawable.sl_icon_pix_red;
        mNotSelectedBitmapResource = R.drawable.ic_launcher;
    }

    @Override
    protected void update(List<Action> actions) {

        // The base update runs first because it sets isLimitReached, which decides whether
        // anything is sent at all.
        super.update(actions);
        if (isLimitReached) {
            showMaxReachedDialog();
        }
        else {
            if (mActionGroup == null) {
                createActionGroup(mPosition, actions);
            } else {
                updateActionGroup(mActionGroup, actions);
            }
        }

    }

    public void createActionGroup(int position, List<Action> actions) {
        // An empty or null selection sends nothing and shows no dialog.
        if (actions == null || actions.size() == 0)
            return;

        progressDialog = showProgress(getActivity());
        progressDialog.show();
        ActionGroup.Builder builder = new ActionGroup.Builder();
        builder.name(Connexoon.getScenarioNameWithAppName(mName));
        builder.setActions(actions);
        builder.metadata(getMetaData());
        // Registered before the request is sent, so the resulting action group event reaches
        // onActionGroupEvent.
        ActionGroupManager.getInstance().registerListener(this);
        //Send the creation request
        ActionGroupManager.getInstance().createActionGroup(builder.build());
    }

    public void updateActionGroup(ActionGroup actionGroup, List<Action> actions) {
        // The builder starts from the existing group, so its identity is kept while actions,
        // metadata and name are replaced.
        ActionGroup.Builder builder = new ActionGroup.Builder(actionGroup);
        builder.setActions(actions);
        builder.metadata(getMetaData());
        builder.name(Connexoon.getScenarioNameWithAppName(mName));
        progressDialog = showProgress(getActivity());
        progressDialog.show();
        ActionGroupManager.getInstance().registerListener(this);
        ActionGroupManager.getInstance().updateActionGroup(builder.build());

    }

    @Override
    protected String getMetaData() {


        // Builds the JSON object by string concatenation. metaDataVersion is fixed at 2, and
        // phoneId is the imei captured in newInstance.
        String metadata = "{" + JSONUtils.formatParam("name", mName, true);
        metadata += JSONUtils.formatParam("connexoonType", ConnexoonA.TAG, true);
        metadata += JSONUtils.formatParam("userId", ConfigManager.getInstance().getUserName(),true);
        metadata += JSONUtils.formatParam("metaDataVersion",2,true);
        metadata += JSONUtils.formatParam("phoneId", imei, true);
        // Written last with the flag false, unlike the other fields. getGroupForPosition compares
        // the connexoonType, position and phoneId fields.
        metadata += JSONUtils.formatParam("position", mPosition, false);
        metadata += "}";
        return  metadata;
    }

    @Override
    public void onActionGroupEvent() {


        // Posts to mHandler so the dialog dismissal and the back-stack pop run on the thread whose
        // looper created the fragment.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // On the update path, any event counts as completion and popAll(1) leaves the
                // screen. On the creation path, the new group's presence is checked first.
                if(mActionGroup!=null && !isPopped) {
                    // Progress Dialog dismiss
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    isPopped=true;
                    ActionGroupManager.getInstance().unregisterListener(ScenarioEditFragment.this);
                    popAll(1);
                }
                else {
                    checkIfActionGroupCreated();
                }
            }
        });
    }

    private void checkIfActionGroupCreated() {

        // The stored id for this position appears only once the created group is known. Until then
        // the method returns and waits for the next event.
        String scenarioOId=Connexoon.AMBIANCE_HELPER.getScenarioForPosition(mPosition);
        ActionGroup actionGroup= ActionGroupManager.getInstance().getActionGroupById(scenarioOId);
        // Not even created so return

        if(actionGroup==null || isPopped)
            return;

        //Action group created so go back
        if(progressDialog!=null)
            progressDialog.dismiss();
        ActionGroupManager.getInstance().unregisterListener(this);
        isPopped=true;
        getSupport().popBackStack();
    }

    @Override
    public void onDestroyView() {
        // Both listeners are dropped before the view goes away, so later callbacks cannot touch
        // dismissed dialogs or a detached fragment.
        GatewayManager.getInstance().unregisterListener(this);
        ActionGroupManager.getInstance().unregisterListener(this);
        super.onDestroyView();
    }

    @Override
    public void onActionGroupUpdated(String actionGroupId) {

    }

    @Override
    public void onActionGroupCreated(String actionGroupId) {

    }

    @Override
    public void onActionGroupDeleted(String actionGroupId) {

    }

    @Override
    public void onGatewayEvent() {

    }

    @Override
    public void onGatewaySyncFailedEvent() {
        // A failed sync dismisses the dialog and stops listening for group events without leaving
        // the screen.
        Log.d(TAG,"gateway sync failed");
        if(progressDialog!=null)
            progressDialog.dismiss();
        ActionGroupManager.getInstance().unregisterListener(this);
    }
}
