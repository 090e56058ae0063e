/*
 * Stand-in for Flutter's FlutterEngine: it runs no Dart, it only carries the Dart executor whose
 * messenger joins the platform channels to the Dart side (played by the example and the tests).
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor(context)
}
