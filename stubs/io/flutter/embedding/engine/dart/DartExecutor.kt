/*
 * Stand-in for Flutter's DartExecutor: holds the engine's binary messenger.
 */
package io.flutter.embedding.engine.dart

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

class DartExecutor(context: Context) {
    val binaryMessenger = BinaryMessenger(context.mainLooper)
}
