/*
 * Stand-in for the Flutter engine's BinaryMessenger. The real one carries encoded messages between
 * Dart and Android; this one routes a method call on a channel name to the handler that a
 * MethodChannel set there, in the same thread, and hands back what the handler's Result got.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  /** What a handler answered: "success", "error", "notImplemented", or "none" before any answer. */
  public static final class Reply {
    public String kind = "none";
    public Object value;
    public String errorCode;
    public String errorMessage;

    @Override
    public String toString() {
      if ("error".equals(kind)) {
        return "error(" + errorCode + ", " + errorMessage + ", " + value + ")";
      }
      return "success".equals(kind) ? "success(" + value + ")" : kind;
    }
  }

  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  /** Sends a call as Dart does; with no handler on the channel the reply stays "none". */
  public Reply send(String channel, String method, Object arguments) {
    final Reply reply = new Reply();
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      return reply;
    }
    handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        reply.kind = "success";
        reply.value = result;
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        reply.kind = "error";
        reply.errorCode = errorCode;
        reply.errorMessage = errorMessage;
        reply.value = errorDetails;
      }

      @Override
      public void notImplemented() {
        reply.kind = "notImplemented";
      }
    });
    return reply;
  }
}
