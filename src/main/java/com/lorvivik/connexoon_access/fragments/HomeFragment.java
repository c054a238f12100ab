/*
 * Home screen whose pager holds a single AmbianceFragment created with this fragment as its
 * listener. It turns that fragment's condition-evaluation and scenario callbacks into the parent's
 * progress, condition and launch frames.
 */
package com.lorvivik.connexoon_access.fragments;

import com.lorvivik.connexoon.fragments.ConnexoonAmbianceFragment;
import com.lorvivik.connexoon.fragments.ConnexoonHomeFragment;
import com.lorvivik.connexoon.fragments.ConnexoonPagerFragment;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends ConnexoonHomeFragment implements ConnexoonAmbianceFragment.AmbianceFragmentListener {

    /**
     * The pager list is set in the constructor, so it exists before any lifecycle callback runs.
     */
    public HomeFragment() {
        List<ConnexoonPagerFragment> fragmentList = new ArrayList<>();
        fragmentList.add(AmbianceFragment.newInstance(this));
        setPagerFragments(fragmentList);
    }

    @Override
    public void onHomeEvalutae(boolean isEvalutating) {
        if (isEvalutating) {
            showConditionGroupEvalutionProgress(true);
        } else {
            showConditionGroupEvalutionProgress(false);
        }

    }

    @Override
    public void onConEvaluationSuccess(String msg) {
        showConditionFrame(true, msg);
    }

    @Override
    public void onConEvaluationFailed(List<String> failedDeviceNames, String msg) {
        // The condition frame is shown as failed before the list of failing device names is handed
        // over.
        showConditionFrame(false, msg);
        setFailureDevices(failedDeviceNames);
    }

    @Override
    public void onScenarioClicked(String oid) {
        showLaunchScenarioFrame(oid);
    }

    /**
     * Clicks reported by position are ignored; only the oid variant opens the launch frame.
     */
    @Override
    public void onScenarioClicked(int position) {
    }
}
