/*
 * Pairs a Gallery with a PageControl found among this layout's children and keeps them in step. A
 * selection in the gallery updates the dots through onItemSelected, and a tap on a dot moves the
 * gallery through notifypagechanged. init looks up both children lazily, the first time a method
 * needs them, so the inflated layout must already contain item_gallery and pagecontrol. setAdapter
 * clears any earlier content, then builds one dot per adapter item and restores the remembered
 * page.
 */
package com.zendavel.qmail.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;

import com.zendavel.qmail.R;

public class PageGallery extends RelativeLayout implements PageControl.PageControlPageChangedListener,AdapterView.OnItemSelectedListener {
	private Gallery mGallery; 
	private PageControl mPageControl; 

	private int currentpage = 0;
	
	private SpinnerAdapter adapterData;
	public PageGallery(Context context, AttributeSet attrs) {  
        super(context, attrs);  
    }
    public PageGallery(Context context,AttributeSet attrs,int defStyle){  
        super(context,attrs,defStyle);    

    }  
    public PageGallery(Context context) {  
        super(context);  
    }  

    /**
     * Fails if either id is missing from the layout, since the listeners are set on the found
     * views straight away.
     */
    private void init(){
    	mGallery = (Gallery)findViewById(R.id.item_gallery);
		mGallery.setOnItemSelectedListener(this);
		mPageControl = (PageControl) findViewById(R.id.pagecontrol);
		mPageControl.setPageControlPageChangedListener(this);
    }
    public void setAdapter(Context context,SpinnerAdapter adapter){
    	if(mGallery == null || mPageControl == null){
    		init();
    	}
    	adapterData = adapter;
    	// reset clears the old adapter and dots, so the dots from the previous adapter are not
    	// kept beside the new ones.
    	if(mGallery.getCount()>0){
    		reset();
    	}
		mGallery.setAdapter(adapterData);
    	mPageControl.setPageNumber(context,adapterData.getCount()); 
    	// Restores the last remembered page on the new content; PageControl falls back to page 0
    	// if that index is past the new count.
    	setCurrentPage(currentpage);
    }
    public int getCount(){
    	if(mGallery == null){
    		init();
    	}
    	return mGallery.getCount();
    }
    
    /**
     * Unlike the other public methods, this one does not call init, so setAdapter must have run
     * first.
     */
    public void setCurrentPage(int id){
    	Log.d("currentpage", id+" "+(mGallery.getChildCount()-1));
    	currentpage = id;
    	if(id>mGallery.getCount()-1){
    		currentpage = 0;
    	}
    	// Selecting in the gallery also fires onItemSelected, which sets the dots again to the
    	// same position.
    	mGallery.setSelection(id,true);
    	mPageControl.setCurrentPage(id);
    }
    
    public void reset(){
    	if(mGallery == null || mPageControl == null){
    		init();
    	}
    	mGallery.setAdapter(null);
    	mPageControl.removeAllViews();
    }
    
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
    	if(mGallery == null){
    		init();
    	}
    	mGallery.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener){
    	if(mGallery == null){
    		init();
    	}
    	mGallery.setOnItemLongClickListener(listener);
    }
    
    public void performItemLongClick(){
    	if(mGallery == null){
    		init();
    	}    	
    	// Calls the registered long-click listener directly with the selected view, its position
    	// and its id, as if the user had long-pressed it; a listener must have been set through
    	// setOnItemLongClickListener.
    	mGallery.getOnItemLongClickListener().onItemLongClick(mGallery, mGallery.getSelectedView(), mGallery.getPositionForView(mGallery.getSelectedView()),mGallery.getSelectedItemId());
    }
    
    public Object getSelectedItem(){
    	if(mGallery == null){
    		init();
    	}
    	// Returns the selected child View, not the adapter's data item.
    	return mGallery.getSelectedView();
    }
    
	@Override
	public void notifypagechanged(int position) {
		if(mGallery == null){
    		init();
    	}
		// The resulting onItemSelected stores the position and sets the dots; PageControl does not
		// notify again for its own current page, so the two views do not loop.
		mGallery.setSelection(position);
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		currentpage = position;
		mPageControl.setCurrentPage(position);
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
