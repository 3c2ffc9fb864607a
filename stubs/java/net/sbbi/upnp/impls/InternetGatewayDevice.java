/*
 * Stand-in for sbbi UPnPLib's InternetGatewayDevice (not served here). A UPnP gateway is a
 * device on the local network, and none is reachable here: getDevices() finds no gateway and
 * returns null, as the library does when no gateway answers, so nothing is ever mapped. No
 * instance is ever made; its calls have no device to talk to.
 */
package net.sbbi.upnp.impls;

import net.sbbi.upnp.messages.UPNPResponseException;

import java.io.IOException;

public class InternetGatewayDevice {

    private InternetGatewayDevice() {
    }

    /**
     * The timeout is ignored and null comes back at once, while UPnPLib waits up to that time for
     * gateways to answer.
     */
    public static InternetGatewayDevice[] getDevices(int timeout) throws IOException {
        return null;
    }

    public String getExternalIPAddress() throws UPNPResponseException, IOException {
        throw new IOException("No UPnP gateway here");
    }

    public boolean addPortMapping(String description, String remoteHost, int internalPort, int externalPort,
                                  String internalClient, int leaseDuration, String protocol)
            throws IOException, UPNPResponseException {
        throw new IOException("No UPnP gateway here");
    }

    public boolean deletePortMapping(String remoteHost, int externalPort, String protocol)
            throws IOException, UPNPResponseException {
        throw new IOException("No UPnP gateway here");
    }
}
