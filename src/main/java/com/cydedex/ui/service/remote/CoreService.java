/*
 * Runs a TCP listener on a fixed port, bound to the loopback address only, for as long as the
 * service lives, and logs every line a client sends. onCreate starts one accept thread that binds
 * the socket and gives each accepted connection its own reader thread. onDestroy closes the shared
 * server socket; the blocked accept then throws and the loop ends through its catch. START_STICKY
 * asks the system to recreate the service after it is killed.
 */
package com.cydedex.ui.service.remote;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cydedex.support.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The keep-alive peer of CydedexService.InnerCydedexService: listens on 127.0.0.1:38459 and reads
 * the lines the watchdog writes there every 30 s. While it listens the watchdog's connection
 * holds; when it can't be reached the watchdog stops and restarts this service.
 */
public class CoreService extends Service {

    private static final int PORT = 38459;

    private ServerSocket serverSocket;

    @Override
    public void onCreate() {
        super.onCreate();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The backlog is 1. If the port is already taken, the constructor throws, the
                    // error is logged at 46 and nothing listens.
                    serverSocket = new ServerSocket(PORT, 1, InetAddress.getByName("127.0.0.1"));
                    // The loop ends when onDestroy closes the socket, because accept then throws a
                    // SocketException.
                    while (!serverSocket.isClosed()) {
                        final Socket socket = serverSocket.accept();
                        // Each connection gets its own thread, so a client that never closes does
                        // not stop new clients from being accepted.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                readLines(socket);
                            }
                        }).start();
                    }
                } catch (IOException e) {
                    Logger.logInfo("CoreService -- " + e.getMessage());
                }
            }
        }).start();
    }

    private void readLines(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line;
            // readLine returns null once the peer closes its side, and the finally block then
            // closes this end.
            while ((line = reader.readLine()) != null) {
                Logger.logInfo("CoreService -- " + line);
            }
        } catch (IOException e) {
            Logger.logInfo("CoreService -- " + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
