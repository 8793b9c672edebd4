// Stand-in for the Nitro core's HybridObject: the base of every object the host shares with JS.
// There is no C++ half here, so nothing asks for the native part; specs still declare theirs.
package com.jalderix.nitro.core

import com.facebook.jni.HybridData

abstract class HybridObject {
  protected open fun createCxxPart(): CxxPart? = null

  protected abstract class CxxPart(val javaPart: HybridObject) {
    protected abstract fun initHybrid(): HybridData
  }
}
