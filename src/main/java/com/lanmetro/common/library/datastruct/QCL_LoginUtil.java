package com.lanmetro.common.library.datastruct;

/** Builds login addresses that use the ports the user typed for a server. */
public class QCL_LoginUtil {

    /**
     * An address to try with the user's own port: the LAN port for a LAN address, the Internet
     * port otherwise. For the host field itself the server's port mode decides (modes 0 and 2 use
     * the LAN port, 1 and 3 the Internet port).
     *
     * @param hostName the server's host (full name)
     * @param address the address to connect to
     * @param oneTry try the address even if an earlier pass already tried it
     * @param connectIPType see QCL_IPInfoItem
     * @param isLanAddress whether the address is a LAN one
     */
    public static QCL_IPInfoItem getConnetItem(QCL_Server server, String hostName, String address, boolean oneTry,
                                               int connectIPType, boolean isLanAddress) {
        boolean useLanPort = isLanAddress;
        if (address != null && address.equalsIgnoreCase(hostName)) {
            int mode = server.getHostUseInputPortMode();
            useLanPort = mode == 0 || mode == 2;
        }
        String port = useLanPort ? server.getUserInputInternalPort() : server.getUserInputExternalPort();
        if (port == null || port.equals("-1") || port.isEmpty()) {
            port = server.getPort();
        }
        return new QCL_IPInfoItem(address, port, -1, connectIPType, useLanPort ? 1 : 2, oneTry, true);
    }
}
