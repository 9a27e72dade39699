/*
 * Holds one lazily created LocalServer for the process and starts it on the fixed PORT whenever
 * getInstance finds it not running. getAddress builds the URL from the server's own port. It uses
 * either loopback or the first site-local IPv4 address of an active, non-loopback interface.
 */
package androidx.base;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The local web server's keeper: getInstance() the one instance, whose server is started when it isn't
 * running; getAddress(loopback) the address to show ("" when the server could not start), on this device's
 * network address unless loopback is asked for.
 */
public class ServerManager {
    public static final int PORT = 9978;
    private static ServerManager instance;
    public final LocalServer server = new LocalServer();

    public static synchronized ServerManager getInstance() {
        if (instance == null) instance = new ServerManager();
        if (!instance.server.running) {
            try {
                // A failed start is swallowed. server.running stays false, so getAddress returns
                // "" and the next getInstance tries again.
                instance.server.start(PORT);
            } catch (IOException ignored) {
            }
        }
        return instance;
    }

    public String getAddress(boolean loopback) {
        if (!server.running) return "";
        return "http://" + (loopback ? "127.0.0.1" : lanAddress()) + ":" + server.port + "/";
    }

    private static String lanAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) return address.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return "127.0.0.1";
    }
}
