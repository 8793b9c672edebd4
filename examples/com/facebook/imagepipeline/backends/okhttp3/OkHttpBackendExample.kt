/*
 * Runs a Robolectric test that builds a pipeline config from an OkHttp client and prints the class
 * of the config's network fetcher. It then fetches from a local HTTP server that answers every
 * request with a 503 and a Retry-After header, and prints what d_2.a makes of that response. Last,
 * it passes d_2.a a response built by hand that has no network response. The describe helper reads
 * d_2's private responseCode and responseHeaders fields by reflection, so it depends on those
 * exact field names.
 */
package com.facebook.imagepipeline.backends.okhttp3

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Plays the app that sets up the image pipeline with its OkHttp client and reads failed fetches. */
@RunWith(RobolectricTestRunner::class)
class OkHttpBackendExample {
  @Test
  fun run() {
    val client = OkHttpClient()
    val config = a_2.a(RuntimeEnvironment.getApplication(), client).build()
    println("config network fetcher: ${config.networkFetcher.javaClass.name}")

    // Port 0 lets the OS choose a free port, which the URL below reads back from server.address.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/image.png") { exchange ->
      exchange.responseHeaders.add("Retry-After", "30")
      // A length of -1 tells HttpServer to send no body, so the 503 carries only its headers.
      exchange.sendResponseHeaders(503, -1)
      exchange.close()
    }
    server.start()
    try {
      val url = "http://127.0.0.1:${server.address.port}/image.png"
      client.newCall(Request.Builder().url(url).build()).execute().use { response ->
        println("from $url: ${describe(d_2.a(response))}")
      }
    } finally {
      server.stop(0)
    }

    // Unlike the response from the executed call, this one is built without a networkResponse.
    val built = Response.Builder()
      .request(Request.Builder().url("http://localhost/none.png").build())
      .protocol(Protocol.HTTP_1_1).code(200).message("OK").build()
    println("without a network response: ${describe(d_2.a(built))}")
  }

  // d_2 keeps its code and headers private: read them the way a debugger would.
  private fun describe(e: d_2): String {
    // The destructuring works because map returns a List, whose first two elements are the two
    // field values in order. getDeclaredField throws NoSuchFieldException if either name is
    // absent.
    val (code, headers) = listOf("responseCode", "responseHeaders").map { name ->
      d_2::class.java.getDeclaredField(name).apply { isAccessible = true }.get(e)
    }
    // OkHttp's Headers prints one "name: value" line per header; trimming and replacing the
    // newlines puts them all on one line, and absent headers print as null.
    return "code=$code headers=${headers?.toString()?.trim()?.replace("\n", "; ")}"
  }
}
