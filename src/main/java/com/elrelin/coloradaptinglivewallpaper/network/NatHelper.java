/*
 * Holds UPnP port-forwarding state for the process in one eagerly built instance. discoverGateway
 * searches once for Internet gateway devices and picks the first one that reports an external
 * address; that sets connected and discovered and starts an empty mappedPorts list. addPortMapping
 * and removePortMapping ask every found gateway to add or delete a UDP mapping, and both return
 * false until a discovery has succeeded. CloseTask runs on an AsyncTask thread and deletes each
 * recorded port using the stored external address, then clears the record. The fields are public
 * and unsynchronized; only CloseTask takes closeLock.
 */
package com.elrelin.coloradaptinglivewallpaper.network;

import android.os.AsyncTask;

import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import java.io.IOException;
import java.net.ConnectException;
import java.util.LinkedList;

import net.sbbi.upnp.impls.InternetGatewayDevice;
import net.sbbi.upnp.messages.UPNPResponseException;

public final class NatHelper {

    /**
     * Created when the class loads, so getInstance normally just returns it.
     */
    private static volatile NatHelper instance = new NatHelper();

    /**
     * Returns true whenever connected and gateways are set, even if every gateway refused. The
     * per-gateway result only decides whether externalPort is recorded. The call passes
     * internalPort before externalPort, unlike this method's parameter order.
     */
    public final boolean addPortMapping(String internalAddress, int externalPort, String description, int internalPort) throws IOException, UPNPResponseException {
        DebugLog.d();
        if ((!connected) || (gateways == null)) {
            return false;
        }

        for (InternetGatewayDevice gateway : gateways) {
            boolean success = gateway.addPortMapping("Argo",
                    internalAddress,
                    internalPort,
                    externalPort,
                    description,
                    0,
                    "UDP");

            String ok;
            if (success) {
                // The list is rebuilt lazily because CloseTask sets it to null after removing
                // ports.
                if (mappedPorts == null) {
                    mappedPorts = new LinkedList<>();
                }

                // With two gateways both accepting, the same port is recorded twice and later
                // removed twice.
                mappedPorts.add(externalPort);
                ok = "Success. ";
            } else {
                ok = "Failed. ";
            }
            new StringBuilder().append("$").append(tag).append(" : Add Port Mapping ").append(ok)
                    .append(internalAddress).append(":").append(externalPort).append(", ")
                    .append(description).append(":").append(internalPort);
            DebugLog.i();
        }
        return true;
    }


    /**
     * Leaves mappedPorts untouched; CloseTask clears it after calling this for each port.
     */
    public final boolean removePortMapping(String addIp, int port) throws IOException, UPNPResponseException {
        DebugLog.d();
        if ((!connected) || (gateways == null)) {
            return false;
        }

        for (InternetGatewayDevice gateway : gateways) {
            boolean success = gateway.deletePortMapping(addIp,
                    port,
                    "UDP");
            String ok;
            if (success) {
                ok = "Success. ";
            } else {
                ok = "Failed. ";
            }
            new StringBuilder().append("$").append(tag).append(" : Remove Port Mapping ").append(ok)
                    .append(addIp).append(":").append(port);
            DebugLog.i();
        }

        return true;
    }

    /**
     * discovered and connected are always set together by discoverGateway; connected alone gates
     * adding and removing.
     */
    public boolean discovered;
    public boolean connected;
    public String externalIpAddress;
    /**
     * Null before the first successful discovery and after CloseTask empties it.
     */
    public LinkedList<Integer> mappedPorts;

    /**
     * Cached after the first search; if the search returns null, the next discoverGateway call
     * searches again.
     */
    public InternetGatewayDevice[] gateways;

    private final String tag = "NatHelper";
    private final Object lock = new Object();
    /**
     * Serializes CloseTask runs; addPortMapping and removePortMapping do not take it.
     */
    private final Object closeLock = new Object();

    public NatHelper() {
    }

    public static NatHelper getInstance() {
        if (instance == null) {
            instance = new NatHelper();
        }

        return instance;
    }

    /**
     * Counts entries, duplicates included, and gives 0 when nothing is recorded.
     */
    public final int getMappedCount() {
        if (mappedPorts == null) {
            return 0;
        }

        return mappedPorts.size();
    }

    /**
     * The device search runs only while gateways is null. The loop stops at the first gateway with
     * a non-empty external address and starts a new empty mappedPorts, dropping any earlier
     * record. A ConnectException or an error answer moves to the next gateway; other IOExceptions
     * propagate.
     */
    public final boolean discoverGateway() throws IOException{
        DebugLog.d();
        if (gateways == null) {
            DebugLog.d();
            gateways = InternetGatewayDevice.getDevices(1000);
        }

        if (gateways != null) {
            for (InternetGatewayDevice gateway : gateways) {
                try {
                    // Overwritten for each gateway tried, so after a failed pass it holds the last
                    // value that was read.
                    externalIpAddress = gateway.getExternalIPAddress();
                    if ((externalIpAddress != null) && (externalIpAddress.length() > 0)) {
                        mappedPorts = new LinkedList<>();
                        connected = true;
                        discovered = true;
                        return true;
                    }
                } catch (ConnectException | UPNPResponseException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached when no gateways were found or none gave an address; mappedPorts keeps its old
        // contents.
        connected = false;
        discovered = false;

        return false;
    }

    /**
     * An inner class, so it reads and clears the enclosing instance's fields from a background
     * thread.
     */
    public final class CloseTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected final Void doInBackground(Void... params) {
            synchronized (closeLock) {
                new StringBuilder().append(hashCode()).append(", closeInternal start");
                // Does not reset connected, so later calls can still add mappings.
                if (connected) {
                    try {
                        String external = externalIpAddress;
                        LinkedList<Integer> ports = mappedPorts;
                        if ((external != null) && (ports != null)) {
                            for (Integer port : ports ) {
                                new StringBuilder().append("Need remove port forward. ").append(external).append(":")
                                        .append(port);
                                // If one removal throws, the loop stops and the next line is
                                // skipped, so mappedPorts keeps every port for a later attempt.
                                removePortMapping(external, port);
                            }

                            // Cleared only after every port was processed without an exception.
                            mappedPorts = null;
                        }
                    } catch (IOException ie) {
                        ie.printStackTrace();
                        new StringBuilder().append("$").append(tag).append(" : ").append(ie.toString());
                    } catch (UPNPResponseException ue) {
                        ue.printStackTrace();
                        new StringBuilder().append("$").append(tag).append(" : ").append(ue.toString());
                    }
                }

                new StringBuilder().append(hashCode()).append(", closeInternal end");
                return null;
            }
        }
    }
}
