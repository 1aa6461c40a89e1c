// Stand-in for Azure Communication Services' Calling SDK (not served by any registry; the calling
// service connects other machines): in-process rooms, where agents that join the same room see each
// other as remote participants with their video streams.
package com.azure.android.communication.calling;

public enum VideoStreamSourceType {
    VIDEO, SCREEN_SHARING
}
