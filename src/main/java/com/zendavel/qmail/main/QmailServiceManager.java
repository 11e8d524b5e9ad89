/*
 * Process-wide facade over the bound QmailService. getInstance creates the singleton once,
 * afterwards only swaps in the caller's context, and in both cases binds again whenever there is
 * no token or no connected service. Binding completes asynchronously in onServiceConnected, so
 * every forwarding method first checks mQmailService. Calls made before the connection or after it
 * drops are ignored: void methods return, getters return null, initControl returns 0 and
 * isSyncMailListCompleted returns true. unbindService releases the binding and clears the
 * singleton, so the next getInstance starts fresh.
 */
package com.zendavel.qmail.main;

import android.content.Context;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.mailstation.MMSAccountFolderEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSPushNotificationInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSSearchFilterEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.util.List;

public class QmailServiceManager extends QmailServiceManagerBase
{
    private static QmailServiceManager sInstance = null;
    private Context mContext = null;

    /**
     * Callers should expect calls made right after the first getInstance to be ignored until the
     * service connects.
     */
    public static QmailServiceManager getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new QmailServiceManager(context);
        }
        else
        {
            sInstance.setContext(context);
        }
        sInstance.checkAndBindService(context);
        return sInstance;
    }

    private QmailServiceManager(Context ctx)
    {
        mContext = ctx;
        // Starts from cleared binding state: an empty connection map and no token, service or
        // intent.
        resetBindServiceParam();
    }

    private void checkAndBindService(Context ctx)
    {
        // A null token means the last bind failed or was undone. A null service means the bind has
        // not connected yet or was disconnected. Either case triggers a new bind with no extra
        // callback.
        if (mQmailServiceToken == null || mQmailService == null)
        {
            mQmailServiceToken = bindToTransferService(ctx, null);
        }
    }

    /**
     * After this, mQmailServiceToken and sInstance are null; when that was the last connection,
     * unbindFromTransferService has also cleared mQmailService through resetBindServiceParam.
     */
    protected void unbindService()
    {
        if (mQmailServiceToken != null)
        {
            unbindFromTransferService(mQmailServiceToken);
            mQmailServiceToken = null;
        }
        sInstance = null;
    }

	private void setContext(Context ctx)
    {
		mContext = ctx;
	}

    /**
     * Returns 0 when no service is connected; otherwise it returns the service's own result.
     */
    public int initControl(QCL_Server server)
    {
        if(mQmailService!=null)
        {
            return mQmailService.initControl(server);
        }
        return 0;
    }

    public void checkSession()
    {
        if(mQmailService!=null)
        {
            mQmailService.checkSession();
        }
    }

	public QCL_Session getSession()
    {
		if(mQmailService==null)
        {
			return null;
        }
		return(mQmailService.getSession());
	}

	/**
	 * The two listeners are passed through unchanged; which one the service calls back is decided
	 * there.
	 */
	public void queryMailAccount(boolean isRefreshForced,IQmailServiceListener listener, IQmailServiceListener sharedMailServiceListener)
    {
		if(mQmailService==null)
			return;
		mQmailService.queryMailAccount(isRefreshForced, listener, sharedMailServiceListener);
	}

	public void queryMailFolder(int nAccountId,String strSrcMailBox,boolean bSrcMailBoxSyncOk,IQmailServiceListener listener)
    {
		if(mQmailService==null)
			return;
		mQmailService.queryMailFolder(nAccountId, strSrcMailBox, bSrcMailBoxSyncOk, listener);
	}

	/**
	 * nIdxStart and nFetchSize are passed through as given, with no range checks here.
	 */
	public void queryMailList(int nAccountID,int nSortType,int nIdxStart,int nFetchSize,String strMboxInfo ,boolean bSyncOK, IQmailServiceListener listener)
    {
		if(mQmailService==null)
			return;
		mQmailService.queryMailList(nAccountID, nSortType, nIdxStart, nFetchSize, strMboxInfo, bSyncOK, listener);
	}

	public void searchMailList(int nAccountId, String strMailBox, int nSortType, String strActName, MMSSearchFilterEntry searchFilterEntry, int nStart, int nFetchSize,int nSearchUIDLimit, boolean bSrcMailBoxSyncOk, IQmailServiceListener listener)
    {
		if(mQmailService==null)
			return;
		mQmailService.searchMailList(nAccountId, strMailBox, nSortType, strActName, searchFilterEntry, nStart, nFetchSize, nSearchUIDLimit, bSrcMailBoxSyncOk, listener);
	}

	public void queryMailContent(long nMailID, int nAccountID, String strProcessMboxName, int nSortType, String strActName, IQmailServiceListener listener)
    {
		if(mQmailService==null)
			return;
		mQmailService.queryMailContent(nMailID, nAccountID, strProcessMboxName, nSortType, strActName, listener);
	}

	public void queryMailAttachment(long nMailID,int nAccountID,String strActName,IQmailServiceListener listener, QtsHttpCancelController qtsHttpCancelController)
    {
		if(mQmailService==null)
			return;
		mQmailService.queryMailAttachment(nMailID, nAccountID, strActName, listener,qtsHttpCancelController);
	}

    /**
     * A null result can mean either that no service is connected or whatever the service returns.
     */
    public List<MMSAccountFolderEntry> getMailFolderList(int nAccountID)
    {
        if(mQmailService==null)
            return null;
        return mQmailService.getMailFolderList(nAccountID);
    }

    /**
     * Unlike the other forwarders, this one also swallows any exception from the service.
     */
    public void notifyAppIsTerminated()
    {
        try
        {
            if(mQmailService != null)
            {
                mQmailService.onAppIsTerminated();
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void insertNoNetworkProcessItem(MMSMailEntry mailEntry, int nAccountId,String mboxName)
    {
        if(mQmailService == null)
        {
            return;
        }
        mQmailService.insertNoNetworkProcessItem(mailEntry, nAccountId, mboxName);
    }

    public void notifyNASAfterNetworkEnable()
    {
        if(mQmailService == null)
        {
            return;
        }
        mQmailService.notifyNASAfterNetworkEnable();
    }

    public MMSMailInfo getCacheMailList(String strMboxName, int nAccountId, String strKeyword, int nSortType, int nStart, int nFetchSize)
    {
        if(mQmailService == null)
        {
            return null;
        }
        return(mQmailService.getCacheMailList(strMboxName, nAccountId, strKeyword, nSortType, nStart, nFetchSize));
    }

    public MMSMailInfo getSearchCacheMailList(String strMboxName, int nAccountId, String strKeyword,int nSortType, MMSSearchFilterEntry searchFilterEntry, String strActName, int nStart, int nFetchSize, int nSearchUIDLimit)
    {
        if(mQmailService == null)
        {
            return null;
        }
        return(mQmailService.getSearchCacheMailList(strMboxName, nAccountId, strKeyword, nSortType, searchFilterEntry, strActName, nStart, nFetchSize, nSearchUIDLimit));
    }

    /**
     * Reports true when not connected, so callers checking for completion see a finished sync.
     */
    public boolean isSyncMailListCompleted()
    {
        if(mQmailService == null)
        {
            return(true);
        }
        return(mQmailService.isSyncMailListCompleted());
    }

    /**
     * Clears the service's completion flag so that a new sync after login is waited for.
     */
    public void onServerLoginSuccess()
    {
        if(mQmailService == null)
        {
            return;
        }
        mQmailService.resetSyncMailListCompleted();
    }

    public void stopSyncMailThread()
    {
        if(mQmailService == null)
        {
            return;
        }
        mQmailService.stopSyncMailThread();
    }

    public void restartSyncMailThread(boolean isResetDB)
    {
        if(mQmailService == null)
        {
            return;
        }
        mQmailService.restartSyncMailThread(isResetDB);
    }

	public QCL_Server getServer()
	{
		if(mQmailService==null)
        {
			return null;
        }
		return mQmailService.getServer();
	}

    public void initialPushNotification(IQmailServiceListener listener)
    {
        if(mQmailService == null)
        {
            return;
        }
        mQmailService.initialPushNotification(listener);
    }

    public void createPNPair(IQmailServiceListener listener)
    {
        if(mQmailService == null)
        {
            return;
        }
        mQmailService.createPNPair(listener);
    }

    public void queryPNPair(IQmailServiceListener listener)
    {
        if(mQmailService == null)
        {
            return;
        }
        mQmailService.queryPNPair(listener);
    }

    public void setPNPair(IQmailServiceListener listener, boolean isSetPNEnable)
    {
        if(mQmailService == null)
        {
            return;
        }
        mQmailService.setPNPair(listener, isSetPNEnable);
    }

    public void getPNAccountConfig(IQmailServiceListener listener)
    {
        if(mQmailService == null)
        {
            return;
        }
        mQmailService.getPNAccountConfig(listener);
    }

    public void setPNAccountConfig(IQmailServiceListener listener, MMSPushNotificationInfo PNMailInfo)
    {
        if(mQmailService == null)
        {
            return;
        }
        mQmailService.setPNAccountConfig(listener, PNMailInfo);
    }

    /**
     * Writes the push-notification mail target straight into the service's fields and sets the
     * retry count back to 0 for this new target.
     */
    public void setPNMailInfo(String pnAccountId, String pnFolder, String pnUID, String pnPairId)
    {
        if(mQmailService == null)
        {
            return;
        }
        mQmailService.pnMailAccount = pnAccountId;
        mQmailService.pnMailFolder = pnFolder;
        mQmailService.pnMailUid = pnUID;
        mQmailService.pnMailPairId = pnPairId;
        mQmailService.pnRetryCount = 0;
    }

    public void setSelectedAccountId(int selectedAccountId)
    {
        if(mQmailService == null)
        {
            return;
        }
        mQmailService.setSelectedAccountId(selectedAccountId);
    }

    /**
     * Clears the selection by passing -1 to the same service setter used by setSelectedAccountId.
     */
    public void resetSelectedAccountID()
    {
        if(mQmailService == null)
        {
            return;
        }
        mQmailService.setSelectedAccountId(-1);
    }
}
