/* Stand-in for the shared base library's ConnexoonAmbianceFragment (the four-slot ambiance dashboard). */
package com.lorvivik.connexoon.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvivik.connexoon.Connexoon;
import com.lorvivik.connexoon.helper.ConnexoonAmbianceHelper;
import com.lorvivik.connexoon.parser.ActionGroupMetaDataParser;
import com.modulotech.epos.listeners.ActionGroupManagerListener;
import com.modulotech.epos.manager.ActionGroupManager;
import com.modulotech.epos.manager.DashboardManager;
import com.modulotech.epos.models.ActionGroup;

import java.util.ArrayList;
import java.util.List;

/** Slots 1 top left, 2 top right, 3 bottom left, 4 bottom right. */
public class ConnexoonAmbianceFragment extends ConnexoonPagerFragment {

    public interface AmbianceFragmentListener {
        void onHomeEvalutae(boolean isEvaluating);

        void onConEvaluationSuccess(String msg);

        void onConEvaluationFailed(List<String> failedDeviceNames, String msg);

        void onScenarioClicked(String oid);

        void onScenarioClicked(int position);
    }

    protected List<Integer> mResources = new ArrayList<>();
    protected View mGps;

    private AmbianceFragmentListener mListener;
    private boolean mEditMode;
    private Button mEditButton;
    private final LinearLayout[] mSlots = new LinearLayout[4];
    private final ImageView[] mIcons = new ImageView[4];
    private final TextView[] mNames = new TextView[4];
    private final TextView[] mTimers = new TextView[4];
    private final Button[] mDeletes = new Button[4];

    private final ActionGroupManagerListener mGroupListener = new ActionGroupManagerListener() {
        @Override
        public void onActionGroupEvent() {
            refreshSlots();
        }

        @Override
        public void onActionGroupCreated(String oid) {
        }

        @Override
        public void onActionGroupDeleted(String oid) {
        }

        @Override
        public void onActionGroupUpdated(String oid) {
        }
    };

    public void setListener(AmbianceFragmentListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout root = newColumn(context);

        LinearLayout header = new LinearLayout(context);
        mEditButton = newButton(context, "edit", "Edit", v -> {
            setEditMode(!getEditMode());
            toggleEditMode(getEditMode());
        });
        header.addView(mEditButton);
        TextView gps = new TextView(context);
        gps.setTag("gps");
        gps.setText("GPS");
        gps.setPadding(16, 0, 16, 0);
        gps.setVisibility(View.GONE);
        header.addView(gps);
        mGps = gps;
        root.addView(header);

        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(context);
            for (int column = 0; column < 2; column++) {
                line.addView(createSlot(context, row * 2 + column + 1),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            }
            root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        return root;
    }

    private View createSlot(Context context, final int position) {
        int i = position - 1;
        LinearLayout slot = new LinearLayout(context);
        slot.setOrientation(LinearLayout.VERTICAL);
        slot.setGravity(Gravity.CENTER);
        slot.setPadding(8, 8, 8, 8);
        slot.setTag("slot_" + position);
        slot.setOnClickListener(v -> onSlotClicked(position));
        mIcons[i] = new ImageView(context);
        mIcons[i].setTag("icon_" + position);
        slot.addView(mIcons[i]);
        mNames[i] = new TextView(context);
        mNames[i].setTag("slot_name_" + position);
        slot.addView(mNames[i]);
        mTimers[i] = new TextView(context);
        mTimers[i].setTag("timer_" + position);
        mTimers[i].setText("Timer");
        mTimers[i].setVisibility(View.GONE);
        slot.addView(mTimers[i]);
        mDeletes[i] = newButton(context, "delete_" + position, "Delete", v -> onDeleteClicked(position));
        mDeletes[i].setVisibility(View.GONE);
        slot.addView(mDeletes[i]);
        mSlots[i] = slot;
        return slot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setImageForWidget();
        refreshSlots();
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionGroupManager.getInstance().registerListener(mGroupListener);
        refreshSlots();
    }

    @Override
    public void onPause() {
        ActionGroupManager.getInstance().unregisterListener(mGroupListener);
        super.onPause();
    }

    /** Draws icons, names and the empty state (dimmed, not activated) of the four slots. */
    private void refreshSlots() {
        if (!isAdded() || mSlots[0] == null) {
            return;
        }
        ConnexoonAmbianceHelper helper = Connexoon.AMBIANCE_HELPER;
        for (int i = 0; i < 4; i++) {
            int position = i + 1;
            if (i < mResources.size()) {
                mIcons[i].setImageResource(mResources.get(i));
            }
            int nameRes = helper != null ? helper.getScenarioNameResourceForPosition(position) : 0;
            mNames[i].setText(nameRes != 0 ? getString(nameRes) : "");
            boolean present = isScenarioPresent(position) != null;
            mSlots[i].setActivated(present);
            mSlots[i].setAlpha(present ? 1f : 0.4f);
            mDeletes[i].setVisibility(mEditMode && present ? View.VISIBLE : View.GONE);
        }
    }

    private void onSlotClicked(int position) {
        if (mEditMode) {
            switch (position) {
                case 1: onEditLeftTopClicked(); break;
                case 2: onEditRightTopClicked(); break;
                case 3: onEditLeftBottomClicked(); break;
                default: onEditRightBottomClicked(); break;
            }
        } else {
            switch (position) {
                case 1: onLeftTopClicked(); break;
                case 2: onRightTopClicked(); break;
                case 3: onLeftBottomClicked(); break;
                default: onRightBottomClicked(); break;
            }
        }
    }

    /** Runs the slot's group; for slots 1 and 2 also schedules the "down" group after its scheduledTime. */
    private void launch(int position) {
        ConnexoonAmbianceHelper helper = Connexoon.AMBIANCE_HELPER;
        if (helper == null) {
            return;
        }
        String up = position <= 2 ? helper.getScenarioForPosition(position, true) : helper.getScenarioForPosition(position);
        if (up == null) {
            return;
        }
        if (mListener != null) {
            mListener.onHomeEvalutae(true);
        }
        List<String> failed = ActionGroupManager.getInstance().executeActionGroup(up);
        if (mListener != null) {
            mListener.onHomeEvalutae(false);
            if (failed != null && failed.isEmpty()) {
                mListener.onConEvaluationSuccess("Ambiance run");
            } else {
                mListener.onConEvaluationFailed(failed != null ? failed : new ArrayList<String>(), "Ambiance failed");
            }
            mListener.onScenarioClicked(up);
            mListener.onScenarioClicked(position);
        }
        if (position > 2) {
            return;
        }
        String down = helper.getScenarioForPosition(position, false);
        ActionGroup downGroup = ActionGroupManager.getInstance().getActionGroupById(down);
        if (downGroup == null) {
            return;
        }
        int time = ActionGroupMetaDataParser.getScheduledTime(downGroup.getMetadata());
        if (time > 0) {
            DashboardManager.getInstance().scheduleActionGroup(down, time);
            showTimer(true, position);
            notifyWidgets(position, time / 60000, 0);
        }
    }

    public boolean getEditMode() {
        return mEditMode;
    }

    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
    }

    /** Shows the delete buttons of the filled slots in edit mode. */
    public void toggleEditMode(boolean editMode) {
        if (mEditButton != null) {
            mEditButton.setText(editMode ? "Done" : "Edit");
        }
        refreshSlots();
    }

    public void showTimer(boolean show, int position) {
        if (position >= 1 && position <= 4 && mTimers[position - 1] != null) {
            mTimers[position - 1].setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isTimerShown(int position) {
        return position >= 1 && position <= 4 && mTimers[position - 1] != null
                && mTimers[position - 1].getVisibility() == View.VISIBLE;
    }

    /** Fills mResources with the four slot icons, in slot order. */
    public void setImageForWidget() {
    }

    public void notifyWidgets(int position, int pTime, int pProcessState) {
    }

    protected String isScenarioPresent(int position) {
        ConnexoonAmbianceHelper helper = Connexoon.AMBIANCE_HELPER;
        return helper != null ? helper.getScenarioForPosition(position) : null;
    }

    protected void onLeftTopClicked() {
        launch(1);
    }

    protected void onRightTopClicked() {
        launch(2);
    }

    protected void onLeftBottomClicked() {
        launch(3);
    }

    protected void onRightBottomClicked() {
        launch(4);
    }

    protected void onEditLeftTopClicked() {
    }

    protected void onEditRightTopClicked() {
    }

    protected void onEditLeftBottomClicked() {
    }

    protected void onEditRightBottomClicked() {
    }

    /** Deletes the slot's group (slots numbered 1 to 4). */
    protected void onDeleteClicked(int position) {
        String oid = isScenarioPresent(position);
        if (oid != null) {
            ActionGroupManager.getInstance().deleteActionGroup(oid);
        }
        refreshSlots();
    }
}
