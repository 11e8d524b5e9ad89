/*
 * Draws a horizontal row of toggle dots that marks which page is shown. setPageNumber builds one
 * dot per page, setCurrentPage checks exactly one dot, and a tap on a dot goes through
 * onCheckedChanged, which moves the current page and tells the registered listener. Unchecking the
 * current page's dot is undone, so one dot always stays checked.
 */
package com.zendavel.qmail.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.zendavel.qmail.R;

public class PageControl extends LinearLayout implements CompoundButton.OnCheckedChangeListener {  
    
    private int currentpage = 0;  
    private ToggleButton[] pageDotArr;
    private PageControlPageChangedListener listener;
    public interface PageControlPageChangedListener{
    	void notifypagechanged(int position);
    }
      
    public PageControl(Context context, AttributeSet attrs) {  
        super(context, attrs);  
    } 
    public PageControl(Context context) {  
        super(context);  
    }
    /**
     * Must run before setCurrentPage, which reads pageDotArr. The dots are added on top of any
     * existing children, so callers remove old dots first, as PageGallery.reset does.
     */
    public void setPageNumber(Context context,int size){
    	pageDotArr = new ToggleButton[size];
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(15, 15);
    	for(int i=0;i<pageDotArr.length;i++){
    		pageDotArr[i] = new ToggleButton(context);
    		// Each dot's view id is its index.
    		pageDotArr[i].setId(i);
    		pageDotArr[i].setBackgroundResource(R.drawable.btn_pagecontrol_page_checkstate);
    		pageDotArr[i].setTextOff("");
    		pageDotArr[i].setTextOn("");
    		pageDotArr[i].setOnCheckedChangeListener(this);
    		if(i ==0){
    			lp.leftMargin =  0;
    			addView(pageDotArr[i],lp);
    		}else{
    			lp.leftMargin =  10;
    			addView(pageDotArr[i],lp);
    		}
    		
    	}
    }
    public void setCurrentPage(int index){
    	// An index past the last dot falls back to page 0: with 5 dots, index 7 selects dot 0.
    	if(index>pageDotArr.length-1){
    		currentpage = 0;
    	}else{
    		currentpage = index;
    	}
    	for(int i=0;i<pageDotArr.length;i++){
    		if(i==currentpage){
    			// setChecked fires onCheckedChanged for each dot. Because currentpage is set
    			// before this loop, those callbacks see the same position and do not notify the
    			// listener again.
    			pageDotArr[i].setChecked(true);
    		}else{
    			pageDotArr[i].setChecked(false);
    		}
    	}
    }
    
    public void setPageControlPageChangedListener(PageControlPageChangedListener listener){
    	this.listener = listener;
    }
    @Override  
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
    	if(isChecked){
    		int position = -1;
    		// The tapped dot is found by identity, so position is its index in pageDotArr.
    		for(int i=0;i<pageDotArr.length;i++){
    			if(pageDotArr[i]==buttonView){
    				position = i;
    			}
    		}
    		if(position!=currentpage){
    			currentpage = position;
    			setCurrentPage(position);
    			if(listener!=null){
    				listener.notifypagechanged(currentpage);
    			}
    		}
    	}else{
    		// the dot of the current page cannot be unchecked
    		if(buttonView==pageDotArr[currentpage]){
    			buttonView.setChecked(true);
    		}
    	}
    }  
}
