// Stand-in for pedro's RootEncoder ConnectChecker: connection events of a stream.
package com.pedro.common;

public interface ConnectChecker {
    void onConnectionStarted(String url);

    void onConnectionSuccess();

    void onConnectionFailed(String reason);

    void onDisconnect();

    void onAuthError();

    void onAuthSuccess();
}
