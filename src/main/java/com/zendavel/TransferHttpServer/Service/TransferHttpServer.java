package com.zendavel.TransferHttpServer.Service;

import android.content.Context;
import android.net.Uri;

import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * A small HTTP file server on 127.0.0.1:PORT that serves the files under a root folder to other
 * apps on this device (GET and HEAD; a request path is a path below the root).
 */
public class TransferHttpServer {
    /**
     * The fixed port other apps on the device connect to.
     */
    public static final int PORT = 18090;
    /**
     * Read timeout for each client socket, 30 seconds. A client that stops sending makes readLine
     * throw, and the connection is dropped.
     */
    private static final int SOCKET_TIMEOUT = 30000;

    /**
     * null or closed means the server is stopped; startHttpServer opens a new socket only then.
     */
    private ServerSocket mServerSocket = null;
    /**
     * Canonical path of the folder served. Worker threads read it in resolve.
     */
    private File mRootFolder = null;

    /**
     * The context is not kept.
     */
    public TransferHttpServer(Context context) {
    }

    /**
     * Serves the files under rootPath; a running server switches to the new root.
     * @return false when rootPath is no folder or the port cannot be opened
     */
    public synchronized boolean startHttpServer(String rootPath) {
        File root = rootPath != null ? new File(rootPath) : null;
        if (root == null || !root.isDirectory()) {
            DebugLog.log("TransferHttpServer no such folder: " + rootPath);
            return false;
        }
        try {
            // The root is replaced before the running check, so calling start again on a live
            // server only switches the folder served.
            mRootFolder = root.getCanonicalFile();
            if (mServerSocket != null && !mServerSocket.isClosed()) {
                return true;
            }
            ServerSocket serverSocket = new ServerSocket();
            // SO_REUSEADDR is set before bind so the port can be bound again right after a stop,
            // while old connections still linger.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
            mServerSocket = serverSocket;
        } catch (IOException e) {
            DebugLog.log(e);
            return false;
        }
        // The loop is tied to this socket, not to the field. A stop followed by a start leaves the
        // old loop ending on its own closed socket.
        final ServerSocket listeningSocket = mServerSocket;
        Thread acceptThread = new Thread(() -> acceptLoop(listeningSocket), "TransferHttpServer");
        // Daemon threads do not keep the process alive.
        acceptThread.setDaemon(true);
        acceptThread.start();
        DebugLog.log("TransferHttpServer serving " + mRootFolder + " on port " + PORT);
        return true;
    }

    public synchronized void stopHttpServer() {
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                DebugLog.log(e);
            }
            mServerSocket = null;
        }
    }

    private void acceptLoop(ServerSocket serverSocket) {
        // stopHttpServer closes the socket, so accept throws. isClosed is then true, the exception
        // is not logged, and the loop ends.
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> handle(socket), "TransferHttpServer-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed())
                    DebugLog.log(e);
            }
        }
    }

    private void handle(Socket socket) {
        // try-with-resources closes the client socket after one response, matching the Connection:
        // close header.
        try (Socket s = socket) {
            s.setSoTimeout(SOCKET_TIMEOUT);
            // ISO-8859-1 maps each byte to one char, so the request line reads without decoding
            // errors.
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            String line;
            // Reads up to the blank line that ends the headers; they are read and discarded.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                // the request headers are not needed
            }
            OutputStream out = s.getOutputStream();
            // "GET /a/b.jpg HTTP/1.1" splits into ["GET", "/a/b.jpg", "HTTP/1.1"]. An empty or
            // missing request line gives fewer than two parts and a 400.
            String[] parts = requestLine != null ? requestLine.split(" ") : new String[0];
            if (parts.length < 2) {
                writeStatus(out, 400, "Bad Request");
                return;
            }
            boolean isHead = "HEAD".equals(parts[0]);
            if (!isHead && !"GET".equals(parts[0])) {
                writeStatus(out, 405, "Method Not Allowed");
                return;
            }
            File file = resolve(parts[1]);
            // Folders and paths outside the root both answer 404.
            if (file == null || !file.isFile()) {
                writeStatus(out, 404, "Not Found");
                return;
            }
            // The type is guessed from the file name's extension, with octet-stream as the
            // fallback.
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            String header = "HTTP/1.1 200 OK\r\n"
                    + "Content-Type: " + (mimeType != null ? mimeType : "application/octet-stream") + "\r\n"
                    + "Content-Length: " + file.length() + "\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(header.getBytes(StandardCharsets.ISO_8859_1));
            // HEAD gets the same headers, including Content-Length, but no body.
            if (!isHead) {
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            out.flush();
        } catch (IOException e) {
            DebugLog.log(e);
        }
    }

    /** The file a request path names below the root, or null when it leads outside of it. */
    private File resolve(String requestPath) throws IOException {
        File root = mRootFolder;
        if (root == null) {
            return null;
        }
        // The query is cut off and percent escapes are decoded: "/pics/a%20b.jpg?x=1" becomes
        // "/pics/a b.jpg".
        String path = Uri.decode(requestPath.split("\\?", 2)[0]);
        // getCanonicalFile resolves ".." and symbolic links, so the prefix test below sees the
        // real location.
        File file = new File(root, path).getCanonicalFile();
        // The separator is added so a sibling folder with the same prefix does not pass. With root
        // /data/r, /data/r2/x is rejected, and /data/r/x passes.
        if (!file.getPath().startsWith(root.getPath() + File.separator)) {
            return null;
        }
        return file;
    }

    private static void writeStatus(OutputStream out, int code, String reason) throws IOException {
        // The body is ASCII, so its char length equals its byte length for Content-Length.
        String body = code + " " + reason + "\n";
        String response = "HTTP/1.1 " + code + " " + reason + "\r\n"
                + "Content-Type: text/plain\r\n"
                + "Content-Length: " + body.length() + "\r\n"
                + "Connection: close\r\n\r\n" + body;
        out.write(response.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
