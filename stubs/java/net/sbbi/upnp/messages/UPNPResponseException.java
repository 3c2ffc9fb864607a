/*
 * Stand-in for sbbi UPnPLib's UPNPResponseException (not served here): the error a UPnP gateway
 * answers to a request. The stand-in InternetGatewayDevice finds no gateway, so none is thrown.
 */
package net.sbbi.upnp.messages;

public class UPNPResponseException extends Exception {
}
