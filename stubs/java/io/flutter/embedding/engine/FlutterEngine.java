// Stand-in for Flutter's engine: getDartExecutor() is its messenger, which keeps the handler each
// channel registers and passes messages and replies as they are (no codec).
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final Map<String, BinaryMessenger.BinaryMessageHandler> handlers = new HashMap<>();

    private final BinaryMessenger messenger = new BinaryMessenger() {
        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) handlers.remove(channel);
            else handlers.put(channel, handler);
        }

        @Override
        public void send(String channel, Object message, BinaryReply callback) {
            BinaryMessageHandler handler = handlers.get(channel);
            // As in Flutter, a message nobody handles is answered with null.
            if (handler != null) handler.onMessage(message, callback);
            else if (callback != null) callback.reply(null);
        }
    };

    public BinaryMessenger getDartExecutor() {
        return messenger;
    }
}
