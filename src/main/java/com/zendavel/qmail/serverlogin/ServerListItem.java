/*
 * A list row that shows one server's name, host, user name, QID and icons, and reports taps to its
 * owner through Android Handlers. Child views are bound lazily: init() runs on the first text or
 * edit-button setter that finds its view unbound, and it also attaches the click, long-click and
 * edit listeners. Each listener sends a Message whose arg1 is mPosition, so the owner must set
 * mPosition and register the handlers it needs; an event with no handler is dropped.
 */
package com.zendavel.qmail.serverlogin;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qmail.R;
import com.lanmetro.base.ui.widget.listener.QBU_OnSingleClickListener;
import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * ServerListItem used to present an server with edit button.
 *
 */
public class ServerListItem  extends RelativeLayout {
		private View mServerMoreEdit;
		/**
		 * Row index copied into arg1 of every click message; nothing in this class assigns it, so
		 * the owner sets it whenever the row is bound.
		 */
		public int mPosition;
		private Handler mServerMoreEditNotifyHandler;
		private Handler mClickItemNotifyHandler;
		private Handler mLongClickItemNotifyHandler;
		private QBU_OnSingleClickListener serverMoreEditEvent;
		private RelativeLayout mRelativeLayoutServerMoreEdit;
		private TextView mTextViewServerName;
		private TextView mTextViewHostIp;
		private TextView mTextViewUserName;
		private QBU_OnSingleClickListener onClickEvent;
		private OnLongClickListener onLongClickEvent;
		private QCL_Server mServerData;
		private ImageView mIconView;
		private TextView mTextViewQid;
		private ImageView mCloudIconView;
		public ServerListItem(Context context) {
			super(context);
		}

		public ServerListItem(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public ServerListItem(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}
		
		/**
		 * Must run after the row's layout has been inflated, because it binds children with
		 * findViewById; the setters call it only while their view field is still null.
		 */
		private void init(){
			// The edit button and its surrounding layout share this listener, so a tap on either
			// one sends the same message to the edit handler.
			serverMoreEditEvent = new QBU_OnSingleClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mServerMoreEditNotifyHandler != null){
						Message message = Message.obtain();
						if(message != null){
							message.arg1 = mPosition;
							mServerMoreEditNotifyHandler.sendMessage(message);
						}
					}
				}
			});
			
			onClickEvent = new QBU_OnSingleClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mClickItemNotifyHandler != null){
						Message message = Message.obtain();
						if(message != null){
							message.arg1 = mPosition;
							mClickItemNotifyHandler.sendMessage(message);
						}
					}				
				}
			});
			
			// Returns true only when a handler received the message, which marks the long press as
			// consumed; with no handler it returns false, so the view's default long-click
			// handling still applies.
			onLongClickEvent = new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if(mLongClickItemNotifyHandler != null){
						Message message = Message.obtain();
						if(message != null){
							message.arg1 = mPosition;
							mLongClickItemNotifyHandler.sendMessage(message);
							return true;
						}
					}	
					
					return false;
				}
			};
			
			mTextViewServerName = (TextView) findViewById(R.id.textview_servername);
			mTextViewHostIp = (TextView) findViewById(R.id.textview_hostip);
			mTextViewUserName = (TextView) findViewById(R.id.textview_username);
			mServerMoreEdit = (View)findViewById(R.id.button_ServerMoreEdit);
			mRelativeLayoutServerMoreEdit = (RelativeLayout)findViewById(R.id.relativeLayout_ServerMoreEdit);
			// The edit button and its container are each null-checked, since the inflated layout
			// might not contain them.
			if(mServerMoreEdit != null)
				mServerMoreEdit.setOnClickListener(serverMoreEditEvent);
			if(mRelativeLayoutServerMoreEdit != null)
				mRelativeLayoutServerMoreEdit.setOnClickListener(serverMoreEditEvent);
			setOnClickListener(onClickEvent);
			setOnLongClickListener(onLongClickEvent);
			mIconView = (ImageView)findViewById(R.id.img_serverlogin_server);
            mTextViewQid = (TextView)findViewById(R.id.textview_qid);
			mCloudIconView = (ImageView)findViewById(R.id.img_cloud_icon);
	}
		
		public void setServerName(String name){
			if(mTextViewServerName == null){
				init();
			}
			mTextViewServerName.setText(name);
			// Selecting the view is what lets a TextView with marquee ellipsizing scroll long
			// text.
			mTextViewServerName.setSelected(true);
		}
		
		public void setServerHostIP(String ip){
			if(mTextViewHostIp == null){
				init();
			}
			mTextViewHostIp.setText(ip);
			mTextViewHostIp.setSelected(true);
		}
		
		public void setServerUsername(String username){
			if(mTextViewUserName == null){
				init();
			}
			mTextViewUserName.setText(username);
			mTextViewUserName.setSelected(true);
		}
		
		
		public void setUserNameViewVisibility(int visibility){
			if(mTextViewUserName == null){
				init();				
			}			
			mTextViewUserName.setVisibility(visibility);
		    // Clearing the selection here stops any marquee on the user name.
		    mTextViewUserName.setSelected(false);
		}
		
		/**
		 * Sets server's data.
		 */
		public void setServerData(QCL_Server serverData){
			// Only stored: unlike the text setters, this calls no init and updates no view.
			mServerData = serverData;
		}
		
		/**
		 * show or hide edit button.
		 * <BR>
		 * @param show
		 * show edit button if show is true. Otherwise to hide it.
		 */
		public void showEditButton(boolean show){
			if(mServerMoreEdit == null){
				init();
			}
			// INVISIBLE rather than GONE keeps the button's space, so the rest of the row does not
			// shift when it is hidden.
			if(show){
				mServerMoreEdit.setVisibility(View.VISIBLE);
			}else{
				mServerMoreEdit.setVisibility(View.INVISIBLE);
			}
		}
		
		/**
		 * Gets server's data.
		 * <BR>
		 * @return server's data object.
		 */
		public QCL_Server getServerData(){
			return mServerData;
		}

		/**
		 * Sets callback handler. It would be processed when user touches edit button.
		 * <BR>
		 * @param handler Callback handler.
		 */
		public void setServerMoreEditNotifyHandler(Handler handler){
			mServerMoreEditNotifyHandler = handler;
		}
		
		/**
		 * Sets callback handler. It would be processed when user clicks the item.
		 * <BR>
		 * @param handler Callback handler.
		 */
		public void setClickItemNotifyHandler(Handler handler){
			mClickItemNotifyHandler = handler;
		}
		
		/**
		 * Sets callback handler. It would be processed when user long-clicks the item.
		 * <BR>
		 * @param handler Callback handler.
		 */
		public void setLongClickItemNotifyHandler(Handler handler){
			mLongClickItemNotifyHandler = handler;
		}
		
		/**
		 * set icon Image
		 */
		public void setImageResource(int resId){
			// This does not call init, so a setter that binds the views must have run first, or
			// mIconView is still null.
			mIconView.setImageResource(resId);
		}

        public void setServerQid(String qid){
            if(mTextViewQid == null){
                init();
            }
            // A null or empty QID hides the field with GONE, so it takes no space in the row.
            if(qid != null && !qid.isEmpty()){
                mTextViewQid.setVisibility(VISIBLE);
                mTextViewQid.setText(qid);
            } else {
                mTextViewQid.setVisibility(GONE);
            }
        }
		public void setCloudIconImage(int resId) {
			// Only a positive resource id shows the cloud icon; 0, which no valid resource id
			// uses, hides it. This also skips init, so mCloudIconView must already be bound.
			if(resId >0 ){
				mCloudIconView.setVisibility(VISIBLE);
				mCloudIconView.setImageResource(resId);
			} else {
				mCloudIconView.setVisibility(GONE);
			}
	}
}
