// Stand-in for pedro's RTSP server ClientListener: told on the main looper when an RTSP client
// connects to or leaves the server.
package com.pedro.rtspserver.server;

public interface ClientListener {
    void onClientConnected(ServerClient client);

    void onClientDisconnected(ServerClient client);
}
