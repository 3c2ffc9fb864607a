/*
 * Runnable that calls disconnect() on the manager's connection, so disconnectAsync can run it on a
 * separate thread.
 */
package com.elrelin.coloradaptinglivewallpaper.xmpp;

final class DisconnectTask implements Runnable {

    private final XmppManager xmppManager;

    public DisconnectTask(XmppManager xmppManager) {
        this.xmppManager = xmppManager;
    }

    @Override
    public final void run() {
        xmppManager.connection.disconnect();
    }
}
