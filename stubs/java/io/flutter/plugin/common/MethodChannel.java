// Stand-in for Flutter's MethodChannel. Replies travel as Flutter's envelopes do: [value] for success,
// [code, message, details] for an error, null for not implemented. invokeMethod calls the handler at the other
// end, so the Dart side can be played.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.List;

/**
 * Passes calls and reply envelopes as plain objects without Flutter's codec, and an exception
 * thrown by the handler reaches the sender instead of being answered as an error reply, as Flutter
 * does.
 */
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
                    @Override
                    public void success(Object result) {
                        reply.reply(Arrays.asList(result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.reply(Arrays.asList(errorCode, errorMessage, errorDetails));
                    }

                    @Override
                    public void notImplemented() {
                        reply.reply(null);
                    }
                }));
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), envelope -> {
            List<?> list = (List<?>) envelope;
            if (list == null) callback.notImplemented();
            else if (list.size() == 1) callback.success(list.get(0));
            else callback.error((String) list.get(0), (String) list.get(1), list.get(2));
        });
    }
}
