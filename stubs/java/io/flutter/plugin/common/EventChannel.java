// Stand-in for Flutter's EventChannel. The other end sends "listen" and "cancel" calls; the events of a listen
// come back through that call's reply, as envelopes like MethodChannel's (null ends the stream). listen and cancel
// play the Dart side.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.List;

/**
 * Hands objects on as they are and carries events on the listen call's reply, unlike Flutter's
 * EventChannel, which encodes through a codec and sends events as separate messages.
 */
public class EventChannel {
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
        messenger.setMessageHandler(name, handler == null ? null : new BinaryMessenger.BinaryMessageHandler() {
            private BinaryMessenger.BinaryReply events;

            @Override
            public void onMessage(Object message, BinaryMessenger.BinaryReply reply) {
                MethodCall call = (MethodCall) message;
                if ("listen".equals(call.method)) {
                    BinaryMessenger.BinaryReply sink = events = reply;
                    handler.onListen(call.arguments, new EventSink() {
                        // Events after a cancel (or a new listen) are dropped, as Flutter does.
                        @Override
                        public void success(Object event) {
                            if (events == sink) sink.reply(Arrays.asList(event));
                        }

                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                            if (events == sink) sink.reply(Arrays.asList(errorCode, errorMessage, errorDetails));
                        }

                        @Override
                        public void endOfStream() {
                            if (events == sink) sink.reply(null);
                        }
                    });
                } else if ("cancel".equals(call.method)) {
                    // Unlike Flutter, onCancel runs even with no active stream, and a new listen
                    // never cancels the old one.
                    events = null;
                    handler.onCancel(call.arguments);
                }
            }
        });
    }

    public void listen(Object arguments, EventSink sink) {
        messenger.send(name, new MethodCall("listen", arguments), envelope -> {
            List<?> list = (List<?>) envelope;
            if (list == null) sink.endOfStream();
            else if (list.size() == 1) sink.success(list.get(0));
            else sink.error((String) list.get(0), (String) list.get(1), list.get(2));
        });
    }

    public void cancel(Object arguments) {
        messenger.send(name, new MethodCall("cancel", arguments), null);
    }
}
