// Stand-in for Azure Communication Services' Calling SDK (not served by any registry; the calling
// service connects other machines): in-process rooms, where agents that join the same room see each
// other as remote participants with their video streams.
package com.azure.android.communication.calling;

public class StartCallOptions {
    public StartCallOptions setIncomingVideoOptions(IncomingVideoOptions options) {
        return this;
    }

    public StartCallOptions setOutgoingVideoOptions(OutgoingVideoOptions options) {
        return this;
    }

    public StartCallOptions setOutgoingAudioOptions(OutgoingAudioOptions options) {
        return this;
    }

    public StartCallOptions setIncomingAudioOptions(IncomingAudioOptions options) {
        return this;
    }
}
