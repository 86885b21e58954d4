/*
 * Callback contract for the lobby phase, before any call is accepted; each method is a bare
 * notification that carries no data.
 */
package com.elbetec.praxis_app.videochat.server;

/**
 * What the lobby channel of {@link OVSService} reports: presence of the doctor, an incoming call,
 * server pings and a required app update.
 */
public interface OVSServiceLobbyDelegate {
    void onPing();

    void onUpdateRequired();

    void onDoctorOnline();

    void onDoctorOffline();

    void onDoctorCall();
}
