// Stand-in for Flutter's DartExecutor, the messenger between Dart and the platform: it keeps each
// channel's handler and lets the Dart side's part (the start and the tests) send calls to it.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Delivers a call from Dart; a channel with no handler drops it, as Flutter does. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler != null) {
            // The call object reaches the handler directly on the caller's thread, with none of
            // the codec encoding that Flutter's messenger applies.
            handler.onMethodCall(call, result);
        }
    }
}
