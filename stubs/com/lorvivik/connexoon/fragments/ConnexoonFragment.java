/* Stand-in for the shared base library's ConnexoonFragment (base of the app's screens). */
package com.lorvivik.connexoon.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorvivik.connexoon.device.helper.FragmentAnimationHelper;

public class ConnexoonFragment extends Fragment {

    /** The plain white column that the base's screens are built in. */
    public static LinearLayout newColumn(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.WHITE);
        return column;
    }

    /** A button of the base's screens, found by its tag. */
    public static Button newButton(Context context, String tag, String text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setTag(tag);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    protected View.OnClickListener mBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getSupport().popBackStack();
        }
    };

    /** True when the fragment consumed the Back press. */
    public boolean onBackPressed() {
        return false;
    }

    public FragmentManager getSupport() {
        return requireActivity().getSupportFragmentManager();
    }

    public void popAll(int count) {
        for (int i = 0; i < count; i++) {
            getSupport().popBackStack();
        }
    }

    public void popAllImmediate(int count) {
        for (int i = 0; i < count; i++) {
            getSupport().popBackStackImmediate();
        }
    }

    public void addFragment(ConnexoonFragment fragment, boolean addToBackStack) {
        addFragment(fragment, addToBackStack, null);
    }

    /** The animation is not played by this stand-in. */
    public void addFragment(ConnexoonFragment fragment, boolean addToBackStack,
                            FragmentAnimationHelper.FragmentAnimation animation) {
        FragmentTransaction transaction = getSupport().beginTransaction();
        transaction.add(android.R.id.content, fragment);
        commit(transaction, addToBackStack);
    }

    public void replaceFragment(ConnexoonFragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupport().beginTransaction();
        transaction.replace(android.R.id.content, fragment);
        commit(transaction, addToBackStack);
    }

    private void commit(FragmentTransaction transaction, boolean addToBackStack) {
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /** A progress dialog, not yet shown. */
    public Dialog showProgress(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("Please wait…");
        dialog.setCancelable(false);
        return dialog;
    }

    public String getStringFromRes(int resId) {
        return getString(resId);
    }

    public void lockMenu() {
    }

    public void unlockMenu() {
    }
}
