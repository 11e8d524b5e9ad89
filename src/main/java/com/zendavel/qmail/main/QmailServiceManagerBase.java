/*
 * Binding plumbing for the service manager. It starts QmailService, binds through a new
 * ContextWrapper, and records each wrapper with its connection in a map so the same connection can
 * be unbound later. The connection object sets mQmailService when Android reports the connection
 * and clears it on disconnect; subclasses test that field before every call.
 * unbindFromTransferService takes the token returned by bindToTransferService and stops the
 * service once no connections remain.
 */
package com.zendavel.qmail.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lanmetro.debugtools.DebugLog;

import java.util.HashMap;

public abstract class QmailServiceManagerBase
{
	protected QmailServiceToken mQmailServiceToken = null;
	protected QmailService mQmailService = null;
	protected Intent mCurrentTransferServiceIntent = null;
	protected HashMap<Context, QmailServiceBinder> mQmailServiceConnectionMap = new HashMap<Context, QmailServiceBinder>();

	/**
	 * Holds the exact wrapper used as the map key; unbinding finds its connection only through
	 * this same instance.
	 */
	public static final class QmailServiceToken
    {
		ContextWrapper mWrappedContext;

		QmailServiceToken(ContextWrapper context)
        {
			mWrappedContext = context;
		}
	}

	/**
	 * The cast in onServiceConnected works only when the service returns a
	 * QmailService.QmailServiceBinder, which is the case when it runs in the same process.
	 */
	protected final class QmailServiceBinder implements ServiceConnection
    {
		ServiceConnection mCallback;

		QmailServiceBinder(ServiceConnection callback)
        {
			mCallback = callback;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
        {
			mQmailService = ((QmailService.QmailServiceBinder) service).getService();
			if (mCallback != null)
            {
				mCallback.onServiceConnected(className, service);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
        {
			if (mCallback != null)
            {
				mCallback.onServiceDisconnected(className);
			}
			// Cleared after the callback runs, so the callback can still read the old reference.
			mQmailService = null;
		}
	}

    /**
     * Starts the service before binding, so it keeps running independently of the binding. The
     * bind uses flags 0, without BIND_AUTO_CREATE, so it only attaches to a service that is
     * already started. Returns null if binding fails or throws.
     */
    protected final QmailServiceToken bindToTransferService(Context context, ServiceConnection callback)
    {
        try
        {
            ContextWrapper contextWrapper = new ContextWrapper(context);
            mCurrentTransferServiceIntent = new Intent(contextWrapper, QmailService.class);
            contextWrapper.startService(mCurrentTransferServiceIntent);

            QmailServiceBinder binder = new QmailServiceBinder(callback);
            if (contextWrapper.bindService((new Intent()).setClass(contextWrapper, QmailService.class), binder, 0))
            {
                mQmailServiceConnectionMap.put(contextWrapper, binder);
                return new QmailServiceToken(contextWrapper);
            }
        }
        catch (Exception ex)
        {
            DebugLog.log(ex);
        }
        return null;
    }

    protected final void unbindFromTransferService(QmailServiceToken token)
    {
        try
        {
            if (token == null)
            {
                DebugLog.logE("Trying to unbind with null token");
                return;
            }
            ContextWrapper contextWrapper = token.mWrappedContext;
            // Removing the entry first means a second unbind with the same token only logs an
            // error.
            QmailServiceBinder binder = mQmailServiceConnectionMap.remove(contextWrapper);
            if (binder == null)
            {
                DebugLog.logE("Trying to unbind for unknown Context");
                return;
            }
            contextWrapper.unbindService(binder);
            // Stops the service only when the map is empty, that is, when no other wrapper still
            // holds a connection.
            if (mQmailServiceConnectionMap.isEmpty())
            {
                // Stop the service once no context is bound to it
                if(mCurrentTransferServiceIntent != null)
                {
                    contextWrapper.stopService(mCurrentTransferServiceIntent);
                    mCurrentTransferServiceIntent = null;
                    DebugLog.log("unbindFromTransferService stopService");
                }
                // Cleared only with the last connection, so other bound wrappers can still be
                // unbound with their own tokens.
                resetBindServiceParam();
            }
        }
        catch (Exception ex)
        {
            DebugLog.log(ex);
        }
    }

    protected void resetBindServiceParam()
    {
        if (mQmailServiceConnectionMap != null)
        {
            mQmailServiceConnectionMap.clear();
        }
        mQmailServiceToken = null;
        mQmailService = null;
        mCurrentTransferServiceIntent = null;
    }
}
