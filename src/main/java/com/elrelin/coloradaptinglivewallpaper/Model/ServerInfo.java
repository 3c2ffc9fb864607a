/*
 * Holds connection settings: a list of WebRTC ICE servers and two WebSocket-related URL strings.
 * Values are set through the constructor or setters and returned unchanged.
 */
package com.elrelin.coloradaptinglivewallpaper.Model;

import java.util.LinkedList;

import org.webrtc.PeerConnection;

public class ServerInfo {
    /**
     * The list is stored and returned by reference, so changes made by a caller show up here.
     */
    private LinkedList<PeerConnection.IceServer> iceServers;
    private String wsUrl;
    private String wsPostUrl;

    public ServerInfo() { }

    /**
     * The parameters come in the order iceServers, wsPostUrl, wsUrl, which differs from the field
     * order. Both URLs are Strings, so swapping them still compiles.
     */
    public ServerInfo(LinkedList<PeerConnection.IceServer> iceServers, String wsPostUrl, String wsUrl) {
        this.iceServers = iceServers;
        this.wsPostUrl = wsPostUrl;
        this.wsUrl = wsUrl;
    }

    public LinkedList<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }

    public String getWsPostUrl() {
        return wsPostUrl;
    }

    public String getWsUrl() {
        return wsUrl;
    }

    public void setIceServers(LinkedList<PeerConnection.IceServer> iceServers) {
        this.iceServers = iceServers;
    }

    public void setWsPostUrl(String wsPostUrl) {
        this.wsPostUrl = wsPostUrl;
    }

    public void setWsUrl(String wsUrl) {
        this.wsUrl = wsUrl;
    }

    @Override
    public String toString() {
        // The list prints through LinkedList.toString, which shows each IceServer through its own
        // toString.
        return "{" +
                "iceServers=" + iceServers +
                ", wsUrl='" + wsUrl + '\'' +
                ", wsPostUrl='" + wsPostUrl + '\'' +
                '}';
    }
}
