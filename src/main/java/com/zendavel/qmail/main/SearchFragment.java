/*
 * Collects a text query plus search options and opens a result fragment for them. The options
 * panel has checkboxes for which message fields to match, a scope group (current folder, with
 * subfolders, all folders) and a status group (all, unread, flagged), and tapping its header
 * collapses or expands it. A search starts either from the SearchView's submit or from the
 * action_search menu item. Both go through startSearch, which fills the shared filterEntry and the
 * two int filter fields from the widgets and passes them to SearchResultFragment through the
 * host's FragmentCallback. The soft keyboard is forced up when the views are set up or the
 * fragment is shown again, and hidden on stop.
 */
package com.zendavel.qmail.main;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.zendavel.qdk.qtshttp.mailstation.MMSSearchFilterEntry;
import com.zendavel.qmail.R;
import com.zendavel.qmail.commonbase.FragmentCallback;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.debugtools.DebugLog;

public class SearchFragment extends QBU_BaseFragment implements View.OnClickListener {

    private  LinearLayout layoutShowSetting = null;
    private SearchView searchView = null;
    private ImageView showSetting = null;
    private ViewGroup mRootview = null;

    private RadioGroup radioGroup = null;
    private RadioGroup radioGroupStatus = null;

    private CheckBox subject = null;
    private CheckBox fromEmail = null;
    private CheckBox toEmail = null;
    private CheckBox ccEmail = null;
    private CheckBox bccEmail = null;
    private CheckBox content = null;
    private CheckBox entire_msg = null;
    private InputMethodManager inputMethodManager;

    private RadioButton currentFolder = null;
    private RadioButton currentSubFolder = null;
    private RadioButton allFolder = null;

    private RadioButton filterAll = null;
    private RadioButton filterUnread = null;
    private RadioButton filterFlagged = null;

    private Context mContext = null;
    private FragmentCallback mFragmentCallback = null;
    /**
     * Reused by every search: setAdvancedSearch overwrites its flags from the checkboxes each
     * time, and this same object is handed to each SearchResultFragment.
     */
    private MMSSearchFilterEntry filterEntry = new MMSSearchFilterEntry();
    private int filterFolderType = 1; //0: all folders, 1: current folder, 2: current folder and its subfolders
    private int filterType = 0;//0: all mail, 1 marked, 2: unread

    private Fragment mFragment = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initializeViews later asks this context for the input method service, so init must not
        // run before onCreate has set it.
        mContext = getActivity();
    }

    @Override
    protected boolean init(ViewGroup Rootview) {
        // initializeViews looks up every widget under this root, so the root must be stored first.
        mRootview = Rootview;
        initializeViews();
        return true;
    }

    private void initializeViews() {
        // Kept for onStop, which hides the keyboard through it.
        inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        layoutShowSetting = (LinearLayout) mRootview.findViewById(R.id.layout_show_setting);
        layoutShowSetting.setOnClickListener(this);
        searchView = (SearchView) mRootview.findViewById(R.id.searhview_email);
        showSetting = (ImageView) mRootview.findViewById(R.id.iv_show_setting);
        searchView.setQueryHint(getString(R.string.search));
        radioGroup = (RadioGroup) mRootview.findViewById(R.id.rg_scope);
        radioGroupStatus = (RadioGroup) mRootview.findViewById(R.id.rg_status_filter);
        subject = (CheckBox) mRootview.findViewById(R.id.cb_subject);
        fromEmail = (CheckBox) mRootview.findViewById(R.id.cb_from);
        toEmail = (CheckBox) mRootview.findViewById(R.id.cb_to);
        ccEmail = (CheckBox) mRootview.findViewById(R.id.cb_cc);
        bccEmail = (CheckBox) mRootview.findViewById(R.id.cb_bcc);
        content = (CheckBox) mRootview.findViewById(R.id.cb_body);
        entire_msg = (CheckBox) mRootview.findViewById(R.id.cb_entire_message);

        currentFolder = (RadioButton) mRootview.findViewById(R.id.rb_current_folder);
        currentSubFolder =  (RadioButton) mRootview.findViewById(R.id.rb_current__sub_folder);
        allFolder = (RadioButton) mRootview.findViewById(R.id.rb_current__all_folder);
        filterAll = (RadioButton) mRootview.findViewById(R.id.rb_filter_all);
        filterUnread = (RadioButton) mRootview.findViewById(R.id.rb_filter_unread);
        filterFlagged = (RadioButton) mRootview.findViewById(R.id.rb_filter_falgged);

        // Focusing the query field and forcing the keyboard up lets the user type at once; with
        // SHOW_FORCED the keyboard stays up until it is hidden explicitly, as onStop does.
        searchView.requestFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        // Taps anywhere on the search container, not only on the field itself, move focus to the
        // query.
        mRootview.findViewById(R.id.container_searchview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.requestFocus();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                startSearch(query);
                // Returning false leaves the SearchView's own submit handling in place after the
                // search has been started.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone never searches; only submit or the menu action does.
                return false;
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Only becoming visible again forces the keyboard back up; being hidden does nothing here,
        // and onStop hides it.
        if (hidden) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Copies the widget state into filterEntry, filterFolderType and filterType. If all six field
     * boxes are checked, or entire message is checked, only the search-all flag is set and the
     * per-field flags keep their earlier values. Otherwise each field flag mirrors its box.
     * Example: subject and body checked, the rest not, gives search-all false, subject and content
     * true, and from, to, cc and bcc false.
     */
    private void setAdvancedSearch() {
        if ((subject.isChecked() && fromEmail.isChecked() && toEmail.isChecked() && ccEmail.isChecked()
                && bccEmail.isChecked() && content.isChecked()) || entire_msg.isChecked()) {
            filterEntry.setIsSearchAll(true);
        } else {
            filterEntry.setIsSearchAll(false);

            if (subject.isChecked()) {
                filterEntry.setIsSearchSubject(true);
            } else {
                filterEntry.setIsSearchSubject(false);
            }

            if (fromEmail.isChecked()) {
                filterEntry.setIsSearchFrom(true);
            } else {
                filterEntry.setIsSearchFrom(false);
            }

            if (toEmail.isChecked()) {
                filterEntry.setIsSearchTo(true);
            } else {
                filterEntry.setIsSearchTo(false);
            }

            if (ccEmail.isChecked()) {
                filterEntry.setIsSearchCc(true);
            } else {
                filterEntry.setIsSearchCc(false);
            }

            if (bccEmail.isChecked()) {
                filterEntry.setIsSearchBcc(true);
            } else {
                filterEntry.setIsSearchBcc(false);
            }

            if (content.isChecked()) {
                filterEntry.setIsSearchContent(true);
            } else {
                filterEntry.setIsSearchContent(false);
            }
        }

       // If no scope button is checked, the previous filterFolderType stays, starting at 1
       // (current folder).
       if(currentFolder.isChecked()){
           filterFolderType = 1;
       }else if (currentSubFolder.isChecked()){
           filterFolderType = 2;
       }else if(allFolder.isChecked()){
           filterFolderType = 0;
       }

       // Likewise filterType keeps its last value, starting at 0, when no status button is
       // checked; unread maps to 2 and flagged to 1.
       if(filterAll.isChecked()){
           filterType = 0;
       }else if(filterUnread.isChecked()){
           filterType = 2;
       }else if(filterFlagged.isChecked()){
           filterType = 1;
       }
    }

    /**
     * isEmpty is called on searchStr directly, so it must not be null; an empty string still
     * updates the filter state from the widgets but opens no result fragment.
     */
    private void startSearch(String searchStr){
        if(!searchStr.isEmpty()){
            // With a query but none of the five header boxes checked, all five are checked so that
            // something is matched; body is not among them. Traced: only body checked and query x,
            // so the five boxes turn on, all six are now checked, and setAdvancedSearch sets
            // search-all true.
            if( !subject.isChecked() && !fromEmail.isChecked() && !toEmail.isChecked() && !ccEmail.isChecked() && !bccEmail.isChecked()){
                subject.setChecked(true);
                fromEmail.setChecked(true);
                toEmail.setChecked(true);
                ccEmail.setChecked(true);
                bccEmail.setChecked(true);
            }
        }

        setAdvancedSearch();
        if(!searchStr.isEmpty()){
            // The host swaps in a result fragment carrying the query, the filter object and both
            // int filters; mFragmentCallback is set in onAttach and cleared in onDetach.
            mFragmentCallback.onSwitchChildFragment(new SearchResultFragment(filterType, searchStr,filterEntry, filterFolderType));
        }
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return  R.layout.search_options_frag;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.search);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Existing items are removed first so only the items from search_list_menu show.
        menu.clear();
        inflater.inflate(R.menu.search_list_menu, menu);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item)
    {
        // An exception thrown while reading the query or starting the search is printed, and the
        // item still counts as handled; unknown items return false so they can be handled
        // elsewhere.
        try {
            int viewId = item.getItemId();
            switch (viewId) {
                case R.id.action_search:
                    String searchStr = searchView.getQuery().toString();
                    startSearch(searchStr);
                    break;
                default:
                    return false;
            }

            return true;
        }catch(Exception e){
            e.printStackTrace();
            return true;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement FragmentCallback; otherwise attaching fails with a
            // ClassCastException naming the context.
            mFragmentCallback = (FragmentCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // Cleared so no reference to the former host remains after detaching.
        mFragmentCallback = null;
    }

    @Override
    protected void deinit() {

    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard that initializeViews or onHiddenChanged forced up, using the root
        // view's window token.
        inputMethodManager.hideSoftInputFromWindow(mRootview.getWindowToken(), 0);
    }

    @Override
    public boolean processBackPressed()
    {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.layout_show_setting:
                toggleAdvanceSettingsMenu();
                break;
        }
    }

    /**
     * Flips the advanced options container between VISIBLE and GONE and swaps the arrow: up while
     * open, down while closed. Any state other than VISIBLE, including INVISIBLE, counts as closed
     * and opens the container.
     */
    private void toggleAdvanceSettingsMenu(){
        if(mRootview.findViewById(R.id.container_advanced_setting).getVisibility() == View.VISIBLE){
            showSetting.setImageResource(R.drawable.ic_arrow_down);
            mRootview.findViewById(R.id.container_advanced_setting).setVisibility(View.GONE);
        }else {
            showSetting.setImageResource(R.drawable.ic_arrow_up);
            mRootview.findViewById(R.id.container_advanced_setting).setVisibility(View.VISIBLE);
        }
    }

    private void getSearchSettingData(){
        RadioButton selectButton = (RadioButton)mRootview.findViewById(radioGroup.getCheckedRadioButtonId());
        DebugLog.log(selectButton.getText().toString());
    }
}
