package androidx.base;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The local web server's keeper: a() the one instance, whose server a is started when it isn't
 * running; b(loopback) the address to show ("" when the server could not start), on this device's
 * network address unless loopback is asked for.
 */
public class wi {
    public static final int PORT = 9978;
    private static wi instance;
    public final au0 a = new au0();

    public static synchronized wi a() {
        if (instance == null) instance = new wi();
        if (!instance.a.m) {
            try {
                instance.a.start(PORT);
            } catch (IOException ignored) {
            }
        }
        return instance;
    }

    public String b(boolean loopback) {
        if (!a.m) return "";
        return "http://" + (loopback ? "127.0.0.1" : lanAddress()) + ":" + a.port + "/";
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
