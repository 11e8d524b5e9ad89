package com.lanmetro.base.ui.activity.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.debugtools.DebugLog;

/**
 * Base of the pages shown in a QBU_Toolbar's main container. The page's layout
 * (getIdFragmentContentLayout, an empty frame for 0) is inflated and handed to init(root) once the
 * view exists; deinit() runs when the view goes. The options menu and configuration changes are
 * routed to the do* hooks, back presses to processBackPressed (true = handled), and the action bar
 * shows getActionBarTitleString/SubtitleString (null keeps what is shown) while the page is in front.
 */
public abstract class QBU_BaseFragment extends Fragment {

    /** The layout of the page; 0 gives an empty frame. */
    protected int getIdFragmentContentLayout() {
        return 0;
    }

    /** Sets up the page in its inflated root; returns false when it could not. */
    protected boolean init(ViewGroup rootView) {
        return true;
    }

    /** Releases what init set up; runs when the page's view is destroyed. */
    protected void deinit() {
    }

    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    protected void doPrepareOptionsMenu(Menu menu) {
    }

    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    protected void doConfigurationChanged(Configuration newConfig) {
    }

    /** Asked first on a back press; true when the page handled it. */
    public boolean processBackPressed() {
        return false;
    }

    public String getActionBarTitleString() {
        return null;
    }

    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(hasFragmentOptionsMenu());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int layoutId = getIdFragmentContentLayout();
        View view = null;
        if (layoutId != 0) {
            view = inflater.inflate(layoutId, container, false);
        }
        if (!(view instanceof ViewGroup)) {
            FrameLayout frame = new FrameLayout(inflater.getContext());
            if (view != null) {
                frame.addView(view);
            }
            view = frame;
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            if (!init((ViewGroup) view)) {
                DebugLog.log("QBU_BaseFragment: init failed in " + getClass().getSimpleName());
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    @Override
    public void onDestroyView() {
        try {
            deinit();
        } catch (Exception e) {
            DebugLog.log(e);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            refreshActionBarTitle();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        doCreateOptionsMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        doPrepareOptionsMenu(menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (doOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        doConfigurationChanged(newConfig);
    }

    /** Shows this page's title and subtitle in the host's action bar. */
    public void refreshActionBarTitle() {
        FragmentActivity activity = getActivity();
        if (activity instanceof QBU_Toolbar) {
            ((QBU_Toolbar) activity).setActionBarTitle(getActionBarTitleString(), getActionBarSubtitleString());
        }
    }

    public void setActionBarDisplayHomeAsUpEnabled(boolean enabled) {
        FragmentActivity activity = getActivity();
        if (activity instanceof QBU_Toolbar) {
            ((QBU_Toolbar) activity).setActionBarDisplayHomeAsUpEnabled(enabled);
        }
    }

    /** Shows the home button as a close mark (true) or as the usual back arrow (false). */
    public void setActionBarDisplayHomeAsCrossEnabled(boolean enabled) {
        FragmentActivity activity = getActivity();
        if (activity instanceof QBU_Toolbar) {
            ((QBU_Toolbar) activity).setActionBarDisplayHomeAsCrossEnabled(enabled);
        }
    }
}
