/*
 * Stand-in for Flutter's MethodCall: a method name with its decoded arguments, which are a single
 * value or a map of named values.
 */
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  @SuppressWarnings("unchecked")
  public <T> T arguments() {
    return (T) arguments;
  }

  /** The named argument; null when the arguments are not a map or lack the key. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    if (!(arguments instanceof Map)) {
      return null;
    }
    return (T) ((Map<?, ?>) arguments).get(key);
  }
}
