// Stand-in for the Flutter engine's messenger (the Flutter engine is a host that no registry serves).
// Each end of an engine's channel bus is a BinaryMessenger: a message sent on a channel reaches the
// handler set on that channel at the other end. Messages are plain objects, not encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    interface BinaryReply {
        void reply(Object reply);
    }

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    void send(String channel, Object message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
