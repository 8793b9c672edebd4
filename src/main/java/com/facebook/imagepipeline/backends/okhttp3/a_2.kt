/*
 * Builds an image pipeline config builder for a context whose network fetcher is an
 * OkHttpNetworkFetcher wrapping the given OkHttpClient; callers can set more options before
 * building.
 */
package com.facebook.imagepipeline.backends.okhttp3

import android.content.Context
import com.facebook.imagepipeline.core.ImagePipelineConfig
import okhttp3.OkHttpClient

object a_2 {
  /**
   * Creates a builder for [ImagePipelineConfig].
   *
   * @param context the context
   * @param okHttpClient client to use
   * @return a config builder with the okhttp as image fetcher
   */
  @JvmStatic
  fun a(context: Context, okHttpClient: OkHttpClient): ImagePipelineConfig.Builder =
    ImagePipelineConfig.newBuilder(context)
      .setNetworkFetcher(OkHttpNetworkFetcher(okHttpClient))
}
