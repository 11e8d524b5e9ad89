package com.lanmetro.base.wrapper.loginmanager.controller;

import android.content.Context;

import com.lanmetro.common.library.database.QCL_ServerListDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * The saved NAS servers, kept in the server-list database. Every call opens and closes the
 * database, so instances are cheap and may be used from any thread.
 */
public class QBW_ServerController {

    public static final int STATUS_NOT_INITED = 0;
    public static final int STATUS_NO_SERVER = 1;
    public static final int STATUS_HAS_SERVER = 2;

    private final Context mContext;
    private volatile int mStatus = STATUS_NOT_INITED;

    public QBW_ServerController(Context context) {
        mContext = context;
    }

    /** Opens the database (creating or upgrading it) and notes whether servers are saved. */
    public void init() {
        mStatus = getServerList().isEmpty() ? STATUS_NO_SERVER : STATUS_HAS_SERVER;
    }

    /** STATUS_NOT_INITED before init(), then STATUS_NO_SERVER or STATUS_HAS_SERVER. */
    public int getStatus() {
        return mStatus;
    }

    /** All saved servers, oldest first (an empty list when none or on error). */
    public ArrayList<QCL_Server> getServerList() {
        QCL_ServerListDatabaseManager db = new QCL_ServerListDatabaseManager(mContext);
        try {
            ArrayList<QCL_Server> list = db.getAllServers();
            return list != null ? list : new ArrayList<QCL_Server>();
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            db.close();
        }
        return new ArrayList<QCL_Server>();
    }

    /** The servers bound to one cloud account. */
    public ArrayList<QCL_Server> getServerList(String qid) {
        return getServerList(qid, false);
    }

    /**
     * The servers bound to one cloud account; with onlyCloudLinked, only those that hold cloud
     * link data (a tunnel id).
     */
    public ArrayList<QCL_Server> getServerList(String qid, boolean onlyCloudLinked) {
        ArrayList<QCL_Server> result = new ArrayList<QCL_Server>();
        if (qid == null || qid.isEmpty()) {
            return result;
        }
        for (QCL_Server server : getServerList()) {
            if (!qid.equalsIgnoreCase(server.getQid())) {
                continue;
            }
            if (onlyCloudLinked && server.getVlinkId().isEmpty()) {
                continue;
            }
            result.add(server);
        }
        return result;
    }

    /** The saved server with this unique id, or null. */
    public QCL_Server getServer(String uniqueId) {
        if (uniqueId == null || uniqueId.isEmpty()) {
            return null;
        }
        QCL_ServerListDatabaseManager db = new QCL_ServerListDatabaseManager(mContext);
        try {
            return db.getServer(uniqueId);
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            db.close();
        }
        return null;
    }

    public QCL_Server getServerByUniqueID(String uniqueId) {
        return getServer(uniqueId);
    }

    /** Saves a new server; the database gives it its unique id (see getLatestServerUniqueID). */
    public boolean newServer(QCL_Server server) {
        if (server == null) {
            return false;
        }
        QCL_ServerListDatabaseManager db = new QCL_ServerListDatabaseManager(mContext);
        try {
            return db.insertServer(server) >= 0;
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            db.close();
        }
        return false;
    }

    /** The unique id of the server saved last, "" when there is none. */
    public String getLatestServerUniqueID() {
        ArrayList<QCL_Server> list = getServerList();
        return list.isEmpty() ? "" : list.get(list.size() - 1).getUniqueID();
    }

    public boolean updateServer(String uniqueId, QCL_Server server) {
        if (uniqueId == null || uniqueId.isEmpty() || server == null) {
            return false;
        }
        QCL_ServerListDatabaseManager db = new QCL_ServerListDatabaseManager(mContext);
        try {
            return db.updateServer(uniqueId, server) > 0;
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            db.close();
        }
        return false;
    }

    public boolean deleteServer(String uniqueId) {
        if (uniqueId == null || uniqueId.isEmpty()) {
            return false;
        }
        QCL_ServerListDatabaseManager db = new QCL_ServerListDatabaseManager(mContext);
        try {
            return db.deleteServer(uniqueId) > 0;
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            db.close();
        }
        return false;
    }

    /** Removes every server bound to the cloud account. */
    public void deleteServerByQid(String qid) {
        for (QCL_Server server : getServerList(qid)) {
            deleteServer(server.getUniqueID());
        }
    }

    /** Stores only the push pairing state (pair id, pair and unpair status) of the server. */
    public boolean updateServerPairInfo(String uniqueId, QCL_Server server) {
        QCL_Server saved = getServer(uniqueId);
        if (saved == null || server == null) {
            return false;
        }
        saved.setPairID(server.getPairID());
        saved.setPairStatus(server.getPairStatus());
        saved.setUnpairStatus(server.getUnpairStatus());
        return updateServer(uniqueId, saved);
    }

    /** Stores only whether the default ports (443/5001, 8080/5000) may still be tried. */
    public boolean updateServerTryDefaultPort(String uniqueId, boolean tryDefaultPort) {
        QCL_Server saved = getServer(uniqueId);
        if (saved == null) {
            return false;
        }
        saved.setTryDefaultPort(tryDefaultPort);
        return updateServer(uniqueId, saved);
    }

    /** Stores only the cloud DDNS name and the cloud device id found for the server. */
    public boolean updateServerMyqnapcloudDDNS(String uniqueId, QCL_Server server) {
        QCL_Server saved = getServer(uniqueId);
        if (saved == null || server == null) {
            return false;
        }
        saved.setMycloudnas(server.getMycloudnas());
        saved.setDeviceId(server.getDeviceId());
        return updateServer(uniqueId, saved);
    }
}
