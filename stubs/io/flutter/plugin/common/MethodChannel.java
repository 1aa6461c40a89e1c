// Stand-in for Flutter's MethodChannel (the Flutter engine is a host that no registry serves).
// Works from either end of the messenger: a call goes out as a MethodCall, and the reply comes back
// as {"success", value}, {"error", code, message, details}, or null for notImplemented, as in Flutter.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) ->
                handler.onMethodCall((MethodCall) message, new Result() {
                    public void success(Object result) {
                        reply.reply(new Object[] {"success", result});
                    }

                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.reply(new Object[] {"error", errorCode, errorMessage, errorDetails});
                    }

                    public void notImplemented() {
                        reply.reply(null);
                    }
                }));
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), callback == null ? null : reply -> {
            Object[] envelope = (Object[]) reply;
            if (envelope == null) {
                callback.notImplemented();
            } else if ("success".equals(envelope[0])) {
                callback.success(envelope[1]);
            } else {
                callback.error((String) envelope[1], (String) envelope[2], envelope[3]);
            }
        });
    }
}
