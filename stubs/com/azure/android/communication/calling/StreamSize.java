// Stand-in for Azure Communication Services' Calling SDK (not served by any registry; the calling
// service connects other machines): in-process rooms, where agents that join the same room see each
// other as remote participants with their video streams.
package com.azure.android.communication.calling;

public class StreamSize {
    private final int width;
    private final int height;

    StreamSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
