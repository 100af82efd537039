// Stand-in of Flutter's embedding (not served): only what the SDK calls.
package io.flutter.plugin.common

class MethodChannel {
    /**
     * Only success is declared here; Flutter's MethodChannel.Result also has error and
     * notImplemented.
     */
    interface Result {
        fun success(result: Any?)
    }
}
