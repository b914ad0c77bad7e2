// Stand-in for Figura's NetworkStuff: ping counters; there is no backend to send a ping to.
package org.figuramc.figura.backend2;

public class NetworkStuff {
    public static int pingsSent;
    public static int pingsReceived;
    public static int lastPing;

    public static void sendPing(int id, boolean sync, byte[] data) {
    }
}
