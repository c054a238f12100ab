/* Stand-in for the shared base library's ConnexoonHomeFragment (home screen holding the pages and the run frames). */
package com.lorvivik.connexoon.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.modulotech.epos.manager.ActionGroupManager;
import com.modulotech.epos.models.ActionGroup;

import java.util.ArrayList;
import java.util.List;

public class ConnexoonHomeFragment extends ConnexoonFragment {

    /** Container ids of the pages (stable, so restored pages find their container). */
    private static final int PAGE_CONTAINER_ID = 0x00C0FE00;

    private List<ConnexoonPagerFragment> mPagerFragments = new ArrayList<>();
    private ProgressBar mProgress;
    private TextView mConditionFrame;
    private TextView mFailureDevices;
    private TextView mLaunchFrame;

    public void setPagerFragments(List<ConnexoonPagerFragment> fragments) {
        mPagerFragments = new ArrayList<>(fragments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = newColumn(requireContext());

        mProgress = new ProgressBar(requireContext());
        mProgress.setTag("condition_progress");
        mProgress.setVisibility(View.GONE);
        root.addView(mProgress);
        mConditionFrame = frame(root, "condition_frame");
        mFailureDevices = frame(root, "failure_devices");
        mLaunchFrame = frame(root, "launch_frame");

        for (int i = 0; i < mPagerFragments.size(); i++) {
            FrameLayout page = new FrameLayout(requireContext());
            page.setId(PAGE_CONTAINER_ID + i);
            root.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        return root;
    }

    private TextView frame(LinearLayout root, String tag) {
        TextView text = new TextView(requireContext());
        text.setTag(tag);
        text.setPadding(16, 8, 16, 8);
        text.setVisibility(View.GONE);
        root.addView(text);
        return text;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        boolean added = false;
        for (int i = 0; i < mPagerFragments.size(); i++) {
            if (getChildFragmentManager().findFragmentById(PAGE_CONTAINER_ID + i) == null) {
                transaction.add(PAGE_CONTAINER_ID + i, mPagerFragments.get(i));
                added = true;
            }
        }
        if (added) {
            transaction.commit();
        }
    }

    @Override
    public boolean onBackPressed() {
        for (Fragment page : getChildFragmentManager().getFragments()) {
            if (page instanceof ConnexoonFragment && ((ConnexoonFragment) page).onBackPressed()) {
                return true;
            }
        }
        return false;
    }

    public void showConditionGroupEvalutionProgress(boolean show) {
        if (mProgress != null) {
            mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void showConditionFrame(boolean success, String msg) {
        if (mConditionFrame == null) {
            return;
        }
        mConditionFrame.setText(msg);
        mConditionFrame.setTextColor(success ? Color.rgb(0, 128, 0) : Color.RED);
        mConditionFrame.setVisibility(View.VISIBLE);
        if (success) {
            mFailureDevices.setVisibility(View.GONE);
        }
    }

    public void setFailureDevices(List<String> deviceNames) {
        if (mFailureDevices == null) {
            return;
        }
        if (deviceNames == null || deviceNames.isEmpty()) {
            mFailureDevices.setVisibility(View.GONE);
            return;
        }
        mFailureDevices.setText(TextUtils.join(", ", deviceNames));
        mFailureDevices.setVisibility(View.VISIBLE);
    }

    public void showLaunchScenarioFrame(String oid) {
        if (mLaunchFrame == null) {
            return;
        }
        ActionGroup group = ActionGroupManager.getInstance().getActionGroupById(oid);
        mLaunchFrame.setText(group != null ? group.getActionGroupName() : oid);
        mLaunchFrame.setVisibility(View.VISIBLE);
    }
}
