// Stand-in for Flutter's EventChannel (the Flutter engine is a host that no registry serves).
// The Dart end starts and stops the stream with the MethodCalls "listen" and "cancel" on the
// channel; each event goes back to it as {"success", event}, {"error", code, message, details}
// or {"endOfStream"}.
package io.flutter.plugin.common;

public final class EventChannel {
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, new EventSink() {
                    public void success(Object event) {
                        messenger.send(name, new Object[] {"success", event}, null);
                    }

                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        messenger.send(name, new Object[] {"error", errorCode, errorMessage, errorDetails}, null);
                    }

                    public void endOfStream() {
                        messenger.send(name, new Object[] {"endOfStream"}, null);
                    }
                });
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
            }
            reply.reply(new Object[] {"success", null});
        });
    }
}
