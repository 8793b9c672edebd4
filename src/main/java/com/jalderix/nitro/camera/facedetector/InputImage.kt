/*
 * Holds exactly one of three image inputs, a String, a Double or an ImageUri, as the cases First,
 * Second and Third. Callers test the case with the is properties, read it with the OrNull getters
 * or asType, or handle every case at once through match, while create picks the case from the
 * argument's type.
 */
package com.jalderix.nitro.camera.facedetector

import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
sealed class InputImage {
  @DoNotStrip
  data class First(@DoNotStrip val value: String): InputImage()
  @DoNotStrip
  data class Second(@DoNotStrip val value: Double): InputImage()
  @DoNotStrip
  data class Third(@DoNotStrip val value: ImageUri): InputImage()

  val isFirst: Boolean
    get() = this is First
  val isSecond: Boolean
    get() = this is Second
  val isThird: Boolean
    get() = this is Third

  fun asFirstOrNull(): String? {
    return (this as? First)?.value
  }
  fun asSecondOrNull(): Double? {
    return (this as? Second)?.value
  }
  fun asThirdOrNull(): ImageUri? {
    return (this as? Third)?.value
  }

  inline fun <reified T> isType(): Boolean {
    return asType<T>() != null
  }

  inline fun <reified T> asType(): T? {
    return when (this) {
      is First -> this.value as? T
      is Second -> this.value as? T
      is Third -> this.value as? T
    }
  }

  /**
   * The when is exhaustive over the sealed cases, so adding a case forces this and asType to
   * handle it.
   */
  fun <R> match(first: (value: String) -> R, second: (value: Double) -> R, third: (value: ImageUri) -> R): R {
    return when (this) {
      is First -> first(this.value)
      is Second -> second(this.value)
      is Third -> third(this.value)
    }
  }

  companion object {
    @DoNotStrip
    @JvmStatic
    fun create(value: String): InputImage = First(value)

    @DoNotStrip
    @JvmStatic
    fun create(value: Double): InputImage = Second(value)
    @DoNotStrip
    @JvmStatic
    fun create(value: ImageUri): InputImage = Third(value)
  }
}
