// Stand-in for Flutter's BinaryMessenger: messages and replies are objects handed on as they are.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    interface BinaryReply {
        void reply(Object reply);
    }

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    void send(String channel, Object message, BinaryReply callback);
}
