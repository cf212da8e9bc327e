// Stand-in for the Flutter engine's platform view API (io.flutter, not served by any registry
// here): the host creates views through the factories registered with it.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View?
    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

interface PlatformViewRegistry {
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean
}
