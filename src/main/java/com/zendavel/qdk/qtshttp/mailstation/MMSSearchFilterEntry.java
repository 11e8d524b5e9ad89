/*
 * Records which mail fields a search should match, and answers each field's question with that
 * field's own flag ORed with the all flag. Setting all does not clear the single flags, so turning
 * it off again brings back the earlier choices. searchMail sends each answer as 1 or 0, and builds
 * an all-fields filter itself when it is given null.
 */
package com.zendavel.qdk.qtshttp.mailstation;

import java.io.Serializable;

/**
 * Which fields a search looks in; "all" (setIsSearchAll) means every field.
 */
public class MMSSearchFilterEntry implements Serializable {

    /**
     * When true, every isSearchX getter returns true whatever its own flag holds; for example,
     * all=true with subject=false still gives isSearchSubject() == true.
     */
    private boolean mSearchAll = false;
    private boolean mSearchSubject = false;
    private boolean mSearchFrom = false;
    private boolean mSearchTo = false;
    private boolean mSearchCc = false;
    private boolean mSearchBcc = false;
    private boolean mSearchContent = false;

    public boolean isSearchAll() {
        return mSearchAll;
    }

    public void setIsSearchAll(boolean value) {
        mSearchAll = value;
    }

    public void setIsSearchSubject(boolean value) {
        mSearchSubject = value;
    }

    public void setIsSearchFrom(boolean value) {
        mSearchFrom = value;
    }

    public void setIsSearchTo(boolean value) {
        mSearchTo = value;
    }

    public void setIsSearchCc(boolean value) {
        mSearchCc = value;
    }

    public void setIsSearchBcc(boolean value) {
        mSearchBcc = value;
    }

    public void setIsSearchContent(boolean value) {
        mSearchContent = value;
    }

    public boolean isSearchSubject() {
        return mSearchAll || mSearchSubject;
    }

    public boolean isSearchFrom() {
        return mSearchAll || mSearchFrom;
    }

    public boolean isSearchTo() {
        return mSearchAll || mSearchTo;
    }

    public boolean isSearchCc() {
        return mSearchAll || mSearchCc;
    }

    public boolean isSearchBcc() {
        return mSearchAll || mSearchBcc;
    }

    public boolean isSearchContent() {
        return mSearchAll || mSearchContent;
    }
}
