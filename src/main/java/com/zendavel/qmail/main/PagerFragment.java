/*
 * Shows email details as swipeable pages, with one EmailDetailFragment for each entry of the
 * shared email list from CommonResource. onCreate reads the start position from the arguments and
 * registers a listener so that changes to the list refresh the adapter. init then builds the
 * ViewPager over that list. Selecting a page records its position and refreshes that page's
 * fragment. The host activity must implement FragmentCallback, or onAttach throws.
 */
package com.zendavel.qmail.main;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zendavel.qdk.qtshttp.mailstation.MMSMailEntry;
import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.commonbase.FragmentCallback;
import com.zendavel.qmail.setting.SystemConfig;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.debugtools.DebugLog;

import java.util.List;

//---------------------------------------------------------------------------------------
public class PagerFragment extends QBU_BaseFragment {
    private Context mContext = null;
    private ViewPager mPager;
    private ScreenSlidePagerAdapter mPagerAdapter;

    private FragmentCallback mFragmentCallback = null;

    List<MMSMailEntry> emailItemList = null;
    private int mPosition = 0;
    private EmailDetailFragment mEmailDetailFragment = null;
    private ViewGroup mRootView = null;

    //---------------------------------------------------------------------------------------
    private CommonResource.OnListChangeListener mOnListChangeListener = new CommonResource.OnListChangeListener() {
        @Override
        public void onListChange() {
            if (mPagerAdapter != null) {
                mPagerAdapter.notifyDataSetChanged();
            }
        }
    };

    //---------------------------------------------------------------------------------------
    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.email_detail_sliding_activity;
    }

    //---------------------------------------------------------------------------------------
    @Override
    public String getActionBarTitleString() {
        return "";
    }

    //---------------------------------------------------------------------------------------
    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    //---------------------------------------------------------------------------------------
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails at attach time if the host does not implement FragmentCallback, and
            // the exception is rethrown with the host's name in the message.
            mFragmentCallback = (FragmentCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    //---------------------------------------------------------------------------------------
    @Override
    public void onDetach() {
        super.onDetach();
        mFragmentCallback = null;
    }

    //---------------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    //---------------------------------------------------------------------------------------
    @Override
    protected boolean init(ViewGroup mRootView) {
        this.mRootView = mRootView;

        // A click listener on the root view makes the root consume clicks, so taps on empty parts
        // of the pager do not reach views beneath the fragment.
        mRootView.setOnClickListener(doNothingOnClickListener);

        mPager = (ViewPager) mRootView.findViewById(R.id.pager);
        // onCreate has already filled emailItemList and mPosition, so the adapter starts on the
        // right list and the pager opens at the chosen email.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), emailItemList);
        mPager.setAdapter(mPagerAdapter);
        // One page on each side of the current one stays alive, so neighbouring emails are ready
        // when the user swipes.
        mPager.setOffscreenPageLimit(1);
        mPager.setCurrentItem(mPosition);
        mPager.addOnPageChangeListener(mOnPageChangeListener);

        return true;
    }

    //---------------------------------------------------------------------------------------
    @Override
    public boolean processBackPressed() {
        return false;
    }

    //---------------------------------------------------------------------------------------
    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    //---------------------------------------------------------------------------------------
    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    //---------------------------------------------------------------------------------------
    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    //---------------------------------------------------------------------------------------
    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    //---------------------------------------------------------------------------------------
    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    //---------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments, mPosition stays 0 and the first email is shown.
            mPosition = args.getInt(SystemConfig.KEY_EMAIL_ITEM_POSITION);
        }

        emailItemList = CommonResource.getEmailItemsList(mOnListChangeListener);
    }

    //---------------------------------------------------------------------------------------
    @Override
    protected void deinit() {
    }

    //---------------------------------------------------------------------------------------
    //The - void (View) - accept parameter is used for placeholder onClick event, to block fragment event.
    private View.OnClickListener doNothingOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    //---------------------------------------------------------------------------------------
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Holds the same list object as emailItemList, so changes made to it through
         * CommonResource show up once notifyDataSetChanged runs.
         */
        List<MMSMailEntry> list;

        public ScreenSlidePagerAdapter(FragmentManager fm, List<MMSMailEntry> emailList) {
            super(fm);
            list = emailList;
        }

        @Override
        public Fragment getItem(int position) {
            DebugLog.log("PageFragment, getItem, position:"+position+", curr:"+mPosition);
            // Only the page at mPosition is created with the current flag true, and that fragment
            // is also kept in mEmailDetailFragment. Neighbours created by the off-screen limit get
            // false.
            EmailDetailFragment fragment = EmailDetailFragment.newInstance(position, (mPosition == position));
            if (mPosition == position) {
                mEmailDetailFragment = fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // A null list yields zero pages instead of failing.
            if (list != null) {
                return list.size();
            } else {
                return 0;
            }
        }
    }

    //---------------------------------------------------------------------------------------
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            mPosition = position;
            mPager.setCurrentItem(position);
            // instantiateItem returns the fragment already held for this position if there is one,
            // and creates it otherwise. That fragment is then refreshed, because it may have been
            // built as a neighbour with the current flag false.
            EmailDetailFragment fragment = (EmailDetailFragment) mPagerAdapter.instantiateItem(mRootView, position);
            if (fragment != null) {
                fragment.refreshFragment();
            }
            DebugLog.log("PageFragment, onPageSelected, position:"+position+", curr:"+mPosition);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}
