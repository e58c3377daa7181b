// Stand-in for the OpenVPN engine's thread (de.blinkt.openvpn.core.OpenVPNThread): stop() ends the
// connection that the OpenVPNService stand-in holds.
package de.blinkt.openvpn.core;

public class OpenVPNThread {

    public static void stop() {
        OpenVPNService.stop();
    }
}
