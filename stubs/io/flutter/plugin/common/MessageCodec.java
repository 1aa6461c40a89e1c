// Stand-in for Flutter's MessageCodec (the Flutter engine is a host that no registry serves).
// The stand-in's messenger passes objects as they are, so a codec only names the argument format.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
