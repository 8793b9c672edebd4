package com.gartevan.klockysensor

import android.content.Context
import expo.modules.kotlin.modules.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KlockySensorModuleTest {
  private val context: Context = RuntimeEnvironment.getApplication()

  @Test
  fun readGenerationStartsAtZero() {
    val host = ModuleHost(KlockySensorModule(), context)
    assertEquals(0, host.call("readGeneration"))
  }
}
