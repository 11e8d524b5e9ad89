/*
 * Base for a single file transfer run as a Callable: it holds the server, session, file item, byte
 * counts and policy settings that subclasses use, and it extends Observable so observers can watch
 * it. Here call returns null, and only the SSL certificate flag has accessors.
 */
package com.zendavel.qmail.transferstatus;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;

import java.util.Observable;
import java.util.concurrent.Callable;

public class TransferTask extends Observable implements Callable<TaskResult> {
    protected QCL_Server mServer = null;
    protected QCL_FileItem mFileItem = null;
    protected QCL_Session mSession = null;
    protected Context mContext = null;
    protected QBW_CommandResultController mErrorHandlingContext = null;
    /**
     * Byte counts for the amount sent so far and for the whole file, both starting at zero.
     */
    protected long mTransferedFileLengthInBytes = 0;
    protected long mTotalFileLengthInBytes = 0;
    protected long mFileLastModifiedTime = 0;
    protected float mAverageTransferSpeedInBytesPerSecond = 0;
    protected int mNetworkPolicy = 0;
    /**
     * Defaults to overwriting an existing file at the destination.
     */
    protected int mOverwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
    protected int mProcessPercentage = 0;
    protected boolean mCancel = false;
    protected boolean mGetCloudLinkInfo = false;
    protected boolean mForce3GTransfer = false;
    protected boolean mIsSSLCertificatePass = false;

    public TransferTask(){

    }

    public boolean isSSLCertificatePass() {
        return mIsSSLCertificatePass;
    }

    public void setSSLCertificatePass(boolean m_IsSSLCertificatePass) {
        this.mIsSSLCertificatePass = m_IsSSLCertificatePass;
    }

    /**
     * Returns null here, so running a plain TransferTask yields no TaskResult.
     */
    @Override
    public TaskResult call() throws Exception {
        return null;
    }

}
