// Stand-in for the Flutter engine's Dart executor and its messenger: channels by name, and Dart's way in (send).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  public DartExecutor getBinaryMessenger() {
    return this;
  }

  public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  public void send(String channel, MethodCall call, MethodChannel.Result result) {
    // Unregistered channels throw in this stub; Flutter replies empty instead.
    handlers.get(channel).onMethodCall(call, result);
  }
}
