/*
 * Collects the subclass's pages once in init, then drives a ViewPager whose adapter inflates one
 * view per entry of that list. The initial call and each page change redraw the dot indicator and
 * relabel the Next button. Skip, and Next on the last page, both go through finishTutorial, which
 * clears the QBU_Tutorial flag and then leaves according to the host activity's type. mPages is
 * shared by the adapter, the Next handler and the indicator, so its index equals the pager
 * position.
 */
package com.lanmetro.base.ui.activity.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.util.ArrayList;

/**
 * Tutorial pages (getTutorialPageInfo(0), (1), ... until null) to swipe through, with Skip and
 * Next/Start. At the end the first-run flag is cleared; in the first-run screen
 * (QBU_TutorialWithToolbar) getStartPageClass() is started and the screen closes, elsewhere (e.g.
 * from About) the page goes back.
 */
public abstract class QBU_TutorialFragment extends QBU_BaseFragment {

    /** Title, picture and text of one page. */
    public static class TutorialPageInfo {
        /**
         * A resource id of 0 leaves that view as the layout defines it, because instantiateItem
         * skips zero ids.
         */
        public final int mTitleResId;
        public final int mImageResId;
        public final int mDetailResId;

        public TutorialPageInfo(int titleResId, int imageResId, int detailResId) {
            mTitleResId = titleResId;
            mImageResId = imageResId;
            mDetailResId = detailResId;
        }
    }

    /** The screen started when the first-run tutorial ends. */
    protected abstract Class<?> getStartPageClass();

    /** The page at pageIdx, or null past the last page. */
    protected abstract TutorialPageInfo getTutorialPageInfo(int pageIdx);

    private final ArrayList<TutorialPageInfo> mPages = new ArrayList<>();
    private ViewPager mPager = null;
    private LinearLayout mIndicator = null;
    private Button mNextButton = null;

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_tutorial_fragment;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        // Clearing first keeps the list from growing twice over if init runs again on the same
        // fragment.
        mPages.clear();
        // Pages are requested from index 0 upward until the first null, so getTutorialPageInfo
        // must return null at some index for this loop to end.
        for (int i = 0; ; i++) {
            TutorialPageInfo info = getTutorialPageInfo(i);
            if (info == null) {
                break;
            }
            mPages.add(info);
        }
        mPager = rootView.findViewById(R.id.qbu_tutorial_pager);
        mIndicator = rootView.findViewById(R.id.qbu_tutorial_indicator);
        mNextButton = rootView.findViewById(R.id.qbu_tutorial_next);
        Button skipButton = rootView.findViewById(R.id.qbu_tutorial_skip);

        // The adapter is attached only after mPages is filled, because getCount and
        // instantiateItem read it.
        mPager.setAdapter(new TutorialPagerAdapter());
        // Swipes and the animated setCurrentItem from Next both report here, so either path
        // updates the dots and the label.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updatePageState(position);
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTutorial();
            }
        });
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 3 pages and page 2 showing, next is 3, which is not below 3, so the
                // tutorial finishes instead of moving on.
                int next = mPager.getCurrentItem() + 1;
                if (next < mPages.size()) {
                    mPager.setCurrentItem(next, true);
                } else {
                    finishTutorial();
                }
            }
        });
        // Draws the dots and the label for the first page before any page change has been
        // reported.
        updatePageState(0);
        return true;
    }

    private void updatePageState(int position) {
        if (mIndicator != null) {
            // The dots are rebuilt from scratch on every call, one per page, and the selected one
            // is simply the dot whose index equals position.
            mIndicator.removeAllViews();
            // 8 dp in pixels: at density 2.0 each dot is 16 px square with 8 px margins on each
            // side.
            int size = (int) (8 * getResources().getDisplayMetrics().density);
            for (int i = 0; i < mPages.size(); i++) {
                View dot = new View(getActivity());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                lp.setMargins(size / 2, 0, size / 2, 0);
                dot.setLayoutParams(lp);
                dot.setBackgroundResource(i == position ? R.drawable.qbu_tutorial_dot_selected : R.drawable.qbu_tutorial_dot);
                mIndicator.addView(dot);
            }
        }
        if (mNextButton != null) {
            // The last page shows Start. With a single page, position 0 >= 0, so Start shows from
            // the outset.
            mNextButton.setText(position >= mPages.size() - 1 ? R.string.qbu_tutorial_start : R.string.qbu_tutorial_next);
        }
    }

    /** Ends the tutorial: clears the first-run flag and goes on. */
    protected void finishTutorial() {
        // A detached fragment does nothing here, and the flag stays set.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The flag is cleared before leaving, so the next isFirstTimeRunMode call returns false.
        QBU_Tutorial.setFirstTimeRunMode(activity, false);
        // A QBU_TutorialWithToolbar host is the standalone first-run screen, so it hands over to
        // the start page. Any other host just steps back.
        if (activity instanceof QBU_TutorialWithToolbar) {
            Class<?> startPage = getStartPageClass();
            if (startPage != null) {
                startActivity(new Intent(activity, startPage));
            }
            // The screen is finished even when no start page class is given.
            activity.finish();
        } else {
            activity.onBackPressed();
        }
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_tutorial);
    }

    /**
     * Each page's own View serves as its key object, so isViewFromObject compares identity and
     * destroyItem casts the key back to remove it.
     */
    private class TutorialPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The page is inflated unattached and then added once, explicitly, because the adapter
            // itself adds and removes pages in the container.
            View page = LayoutInflater.from(container.getContext()).inflate(R.layout.qbu_tutorial_page, container, false);
            TutorialPageInfo info = mPages.get(position);
            TextView title = page.findViewById(R.id.qbu_tutorial_title);
            ImageView image = page.findViewById(R.id.qbu_tutorial_image);
            TextView detail = page.findViewById(R.id.qbu_tutorial_detail);
            if (info.mTitleResId != 0) {
                title.setText(info.mTitleResId);
            }
            if (info.mImageResId != 0) {
                image.setImageResource(info.mImageResId);
            }
            if (info.mDetailResId != 0) {
                detail.setText(info.mDetailResId);
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
