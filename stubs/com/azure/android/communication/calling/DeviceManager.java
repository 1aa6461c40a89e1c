// Stand-in for Azure Communication Services' Calling SDK (not served by any registry; the calling
// service connects other machines): in-process rooms, where agents that join the same room see each
// other as remote participants with their video streams.
package com.azure.android.communication.calling;

import java.util.Arrays;
import java.util.List;

/** The device's cameras: a front and a back one. */
public class DeviceManager {
    private final List<VideoDeviceInfo> cameras = Arrays.asList(
            new VideoDeviceInfo("camera:front", "Front camera"), new VideoDeviceInfo("camera:back", "Back camera"));

    public List<VideoDeviceInfo> getCameras() {
        return cameras;
    }
}
