package com.lanmetro.base.ui.activity.toolbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.debugtools.DebugLog;

import java.util.List;

/**
 * An activity with a toolbar (the support action bar) over one main container. onCreate shows the
 * frame, inflates getIdMainContentLayout() under the toolbar (0: a plain container), puts the
 * main frame fragment (mMainFrameFragment) into getIdMainContainerView(), then runs initControl()
 * and initMainFrameControl(). The pages are fragments in the main frame fragment's child manager:
 * replace/add them with the helpers below. A back press goes to the page in front
 * (QBU_BaseFragment.processBackPressed), then pops the page stack, then asks
 * processBackPressed() of the activity, and finishes it when nobody took it.
 * Needs an AppCompat theme; with a NoActionBar theme the frame's toolbar becomes the action bar.
 */
public abstract class QBU_Toolbar extends AppCompatActivity {
    private static final String TAG_MAIN_FRAME = "qbu_main_frame_fragment";

    protected Fragment mMainFrameFragment = null;
    protected ActionBar mActionBar = null;
    protected Toolbar mToolbar = null;
    private QBU_DynamicPermission mQbuDynamicPermission = null;

    /** Sets up the pages of the activity; false ends the activity. */
    protected abstract boolean initMainFrameControl(Bundle savedInstanceState);

    /** Asked when no page took a back press and no page is left to go back to; true = handled. */
    protected abstract boolean processBackPressed();

    /** Reads what the activity needs before its pages are set up; false ends the activity. */
    protected boolean initControl() {
        return true;
    }

    /** The frame: a toolbar (qbu_base_toolbar) over the content area (qbu_base_content). */
    protected int getIdBaseFrameLayout() {
        return R.layout.qbu_toolbar_frame;
    }

    /** The content shown under the toolbar; it must hold getIdMainContainerView(). */
    protected int getIdMainContentLayout() {
        return R.layout.qbu_main_content;
    }

    /** The container of the pages inside getIdMainContentLayout(). */
    protected int getIdMainContainerView() {
        return R.id.qbu_main_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getIdBaseFrameLayout());
        ViewGroup content = findViewById(R.id.qbu_base_content);
        int contentLayout = getIdMainContentLayout();
        if (contentLayout == 0) {
            contentLayout = R.layout.qbu_main_content;
        }
        LayoutInflater.from(this).inflate(contentLayout, content, true);

        mToolbar = findViewById(R.id.qbu_base_toolbar);
        if (getSupportActionBar() == null) {
            setSupportActionBar(mToolbar);
        } else if (mToolbar != null) {
            // The theme brings its own action bar.
            mToolbar.setVisibility(View.GONE);
        }
        mActionBar = getSupportActionBar();
        onBaseFrameCreated(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        mMainFrameFragment = fm.findFragmentByTag(TAG_MAIN_FRAME);
        if (mMainFrameFragment == null && findViewById(getIdMainContainerView()) != null) {
            mMainFrameFragment = new MainFrameFragment();
            fm.beginTransaction().add(getIdMainContainerView(), mMainFrameFragment, TAG_MAIN_FRAME).commitNow();
        }
        if (mMainFrameFragment != null) {
            mMainFrameFragment.getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    refreshActionBarTitleFromMainContainer();
                }
            });
        } else {
            DebugLog.log("QBU_Toolbar: no main container in " + getClass().getSimpleName());
        }

        if (!initControl()) {
            finish();
            return;
        }
        if (!initMainFrameControl(savedInstanceState)) {
            DebugLog.log("QBU_Toolbar: initMainFrameControl failed in " + getClass().getSimpleName());
            finish();
        }
    }

    /** Called once the frame and the action bar exist, before the pages are set up. */
    protected void onBaseFrameCreated(Bundle savedInstanceState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        QBU_DialogMgr.getInstance().setTopActivity(this);
    }

    // ---------------------------------------------------------------- pages

    private FragmentManager getMainContainerManager() {
        return (mMainFrameFragment != null) ? mMainFrameFragment.getChildFragmentManager() : null;
    }

    private void commitNow(FragmentManager fm, FragmentTransaction transaction) {
        transaction.commitAllowingStateLoss();
        try {
            fm.executePendingTransactions();
        } catch (IllegalStateException e) {
            // Called while the manager is busy: the transaction runs right after.
            DebugLog.log(e);
        }
        refreshActionBarTitleFromMainContainer();
    }

    /** Shows the page in place of the current one and of the pages stacked under it (no way back). */
    public void replaceFragmentToMainContainer(Fragment fragment) {
        replaceFragmentToMainContainer(fragment, false);
    }

    /**
     * Shows the page in place of the current one; with addToBackStack a back press brings the
     * current one back (when there is one), without it the stacked pages go as well.
     */
    public void replaceFragmentToMainContainer(Fragment fragment, boolean addToBackStack) {
        FragmentManager fm = getMainContainerManager();
        if (fm == null || fragment == null) {
            return;
        }
        if (!addToBackStack) {
            popAllBackStack(fm);
        }
        boolean hasCurrent = getVisibleFragmentFromMainContainer() != null;
        FragmentTransaction transaction = fm.beginTransaction().replace(R.id.qbu_main_frame, fragment);
        if (addToBackStack && hasCurrent) {
            transaction.addToBackStack(null);
        }
        commitNow(fm, transaction);
    }

    /**
     * Shows the page over the current one, which is hidden (not destroyed) and comes back on a back
     * press when addToBackStack.
     */
    public void addFragmentToMainContainer(Fragment fragment, boolean addToBackStack) {
        FragmentManager fm = getMainContainerManager();
        if (fm == null || fragment == null) {
            return;
        }
        Fragment current = getVisibleFragmentFromMainContainer();
        FragmentTransaction transaction = fm.beginTransaction();
        if (current != null) {
            transaction.hide(current);
        }
        transaction.add(R.id.qbu_main_frame, fragment);
        if (addToBackStack && current != null) {
            transaction.addToBackStack(null);
        }
        commitNow(fm, transaction);
    }

    /** The page in front, or null. */
    public Fragment getVisibleFragmentFromMainContainer() {
        FragmentManager fm = getMainContainerManager();
        if (fm == null) {
            return null;
        }
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f != null && f.isAdded() && !f.isHidden() && f.getId() == R.id.qbu_main_frame) {
                return f;
            }
        }
        return null;
    }

    public int getBackStackEntryCountFromMainContainer() {
        FragmentManager fm = getMainContainerManager();
        return (fm != null) ? fm.getBackStackEntryCount() : 0;
    }

    /** Goes back one page in the parent fragment's page stack. */
    public void popFragmentBackStackFromParentFragment(Fragment parentFragment) {
        if (parentFragment == null || !parentFragment.isAdded()) {
            return;
        }
        FragmentManager fm = parentFragment.getChildFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            try {
                fm.popBackStackImmediate();
            } catch (IllegalStateException e) {
                fm.popBackStack();
            }
        }
        refreshActionBarTitleFromMainContainer();
    }

    /** Goes back to the first page of the parent fragment's page stack. */
    public void popAllFragmentsBackStackFromParentFragment(Fragment parentFragment) {
        if (parentFragment == null || !parentFragment.isAdded()) {
            return;
        }
        popAllBackStack(parentFragment.getChildFragmentManager());
        refreshActionBarTitleFromMainContainer();
    }

    private static void popAllBackStack(FragmentManager fm) {
        if (fm.getBackStackEntryCount() > 0) {
            try {
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException e) {
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    // ---------------------------------------------------------------- action bar

    public void setActionBarDisplayHomeAsUpEnabled(boolean enabled) {
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(enabled);
            mActionBar.setHomeButtonEnabled(enabled);
        }
    }

    /** Shows the home button as a close mark (true) or as the back arrow (false). */
    public void setActionBarDisplayHomeAsCrossEnabled(boolean enabled) {
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeAsUpIndicator(enabled ? android.R.drawable.ic_menu_close_clear_cancel : 0);
        }
    }

    /** Shows title and subtitle; a null title keeps the one shown. */
    public void setActionBarTitle(String title, String subtitle) {
        if (mActionBar == null) {
            return;
        }
        if (title != null) {
            mActionBar.setTitle(title);
        }
        mActionBar.setSubtitle(subtitle);
    }

    /** Shows the title of the page in front once its view is set up (before that its onResume does it). */
    public void refreshActionBarTitleFromMainContainer() {
        Fragment fragment = getVisibleFragmentFromMainContainer();
        if (fragment instanceof QBU_BaseFragment && fragment.isAdded() && fragment.getView() != null) {
            ((QBU_BaseFragment) fragment).refreshActionBarTitle();
        }
    }

    // ---------------------------------------------------------------- back and home

    @Override
    public void onBackPressed() {
        Fragment fragment = getVisibleFragmentFromMainContainer();
        if (fragment instanceof QBU_BaseFragment && ((QBU_BaseFragment) fragment).processBackPressed()) {
            return;
        }
        if (getBackStackEntryCountFromMainContainer() > 0) {
            popFragmentBackStackFromParentFragment(mMainFrameFragment);
            return;
        }
        if (processBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ---------------------------------------------------------------- permissions

    public QBU_DynamicPermission getQbuDynamicPermission() {
        return mQbuDynamicPermission;
    }

    /** The permission request whose system answer this activity hands on. */
    public void setQbuDynamicPermission(QBU_DynamicPermission dynamicPermission) {
        mQbuDynamicPermission = dynamicPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mQbuDynamicPermission != null) {
            mQbuDynamicPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** Holds the pages of the activity in its child fragment manager. */
    public static class MainFrameFragment extends Fragment {
        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            FrameLayout frame = new FrameLayout(inflater.getContext());
            frame.setId(R.id.qbu_main_frame);
            frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return frame;
        }
    }
}
