/* Stand-in for the shared base library's ConnexoonScenarioEditFragment (editor of a one-group ambiance: a device list and OK). */
package com.lorvivik.connexoon.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivik.connexoon.Connexoon;
import com.lorvivik.connexoon.adapters.IfThenDeviceAdapter;
import com.lorvivik.connexoon.device.interfaces.CAmbianceDevice;
import com.lorvivik.connexoon.enums.CEnums;
import com.modulotech.epos.device.Device;
import com.modulotech.epos.manager.ActionGroupManager;
import com.modulotech.epos.models.Action;
import com.modulotech.epos.models.ActionGroup;
import com.modulotech.epos.models.Command;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnexoonScenarioEditFragment extends ConnexoonScenarioFragment implements AdapterView.OnItemClickListener {

    static final int MAX_ACTION_GROUPS = 40;

    protected List<Action> mSelectedList = new ArrayList<>();
    protected String mName;
    protected int mAmbiancePosition;
    protected View mBottom;
    protected View mLayTime;
    protected View mLayPres;
    protected View mLaySun;
    protected View mLayTherm;
    protected View mLayWin;
    protected int mSelectedBitmapResource = -1;
    protected int mNotSelectedBitmapResource = -1;
    protected boolean isLimitReached;

    private ListView mList;
    private Button mOk;
    private IfThenDeviceAdapter mAdapter;

    public void setName(String name) {
        mName = name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout root = newColumn(context);
        root.setClickable(true);

        LinearLayout title = new LinearLayout(context);
        title.addView(newButton(context, "back", "Back", mBackClickListener));
        TextView name = new TextView(context);
        name.setTag("title");
        name.setText(mName);
        title.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mOk = newButton(context, "ok", "OK", v -> {
            if (!mSelectedList.isEmpty()) {
                update(new ArrayList<>(mSelectedList));
            }
        });
        title.addView(mOk);
        root.addView(title);

        mLayTime = row(root, "Time");
        mLayPres = row(root, "Presence");
        mLaySun = row(root, "Sun");
        mLayTherm = row(root, "Temperature");
        mLayWin = row(root, "Window");
        mList = new ListView(context);
        mList.setTag("list");
        root.addView(mList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        mBottom = row(root, "Conditions");
        return root;
    }

    private View row(LinearLayout root, String caption) {
        TextView row = new TextView(root.getContext());
        row.setText(caption);
        row.setPadding(16, 8, 16, 8);
        root.addView(row);
        return row;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getSelectedDevice();
        getListSelectors();
        mAdapter = new IfThenDeviceAdapter(mSelectedList, mSelectedBitmapResource, mNotSelectedBitmapResource, true);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        mOk.setEnabled(!mSelectedList.isEmpty());
    }

    /** Loads the initial selection into mSelectedList. */
    protected void getSelectedDevice() {
    }

    /** Sets mSelectedBitmapResource and mNotSelectedBitmapResource. */
    protected void getListSelectors() {
    }

    /** Tapping a device unselects it, or selects it with its default action for this slot. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Device device = mAdapter.getItem(position);
        boolean removed = false;
        for (Iterator<Action> it = mSelectedList.iterator(); it.hasNext(); ) {
            Action action = it.next();
            if (action != null && device.getDeviceUrl().equals(action.getDeviceUrl())) {
                it.remove();
                removed = true;
            }
        }
        if (!removed) {
            Action action = defaultAction(device);
            if (action != null) {
                mSelectedList.add(action);
            }
        }
        mAdapter.notifyDataSetChanged();
        mOk.setEnabled(!mSelectedList.isEmpty());
    }

    private Action defaultAction(Device device) {
        if (device instanceof CAmbianceDevice) {
            Action action = ((CAmbianceDevice) device).getDefaultActionForAmbiance(
                    mAmbiancePosition == 3 ? CEnums.AmbianceType.BottomLeft : CEnums.AmbianceType.BottomRight, false);
            if (action != null) {
                return action;
            }
        }
        List<String> commands = device.getCommandNames();
        if (commands == null || commands.isEmpty()) {
            return null;
        }
        Action action = new Action(device.getDeviceUrl());
        action.addCommand(new Command(commands.get(0)));
        return action;
    }

    /** Called by OK with the selected actions; sets isLimitReached when a new group would pass the limit. */
    protected void update(List<Action> actions) {
        List<ActionGroup> groups = ActionGroupManager.getInstance().getActionGroups();
        boolean isNew = Connexoon.AMBIANCE_HELPER == null
                || Connexoon.AMBIANCE_HELPER.getScenarioForPosition(mAmbiancePosition) == null;
        isLimitReached = isNew && groups != null && groups.size() + 1 >= MAX_ACTION_GROUPS;
    }

    protected void showMaxReachedDialog() {
        new AlertDialog.Builder(requireActivity())
                .setMessage("Limit reached: no more than " + MAX_ACTION_GROUPS + " scenarios.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
