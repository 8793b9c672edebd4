/*
 * Checks two things under Robolectric by reflecting on private fields. First, the config built
 * from an OkHttp client has an OkHttpNetworkFetcher whose callFactory is that very client. Second,
 * d_2.a takes the code and headers from a response's networkResponse, and leaves both null when
 * there is none. The field helper looks only at fields declared on the object's own class, so a
 * renamed or inherited field makes it throw.
 */
package com.facebook.imagepipeline.backends.okhttp3

import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OkHttpBackendTest {
  private fun field(owner: Any, name: String): Any? =
    owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

  /**
   * Outer and inner responses both carry Retry-After 30, so only the codes, 200 against 503, show
   * which response the fields were read from.
   */
  private fun response(code: Int, network: Response? = null) = Response.Builder()
    .request(Request.Builder().url("http://localhost/a.png").build())
    .protocol(Protocol.HTTP_1_1).code(code).message("m")
    .headers(Headers.of("Retry-After", "30")).networkResponse(network).build()

  @Test
  fun configFetchesThroughTheGivenClient() {
    val client = OkHttpClient()
    val config = a_2.a(RuntimeEnvironment.getApplication(), client).build()
    val fetcher = config.networkFetcher as OkHttpNetworkFetcher
    // assertSame requires the same instance, not merely an equal client.
    assertSame(client, field(fetcher, "callFactory"))
  }

  @Test
  fun exceptionTakesCodeAndHeadersOfTheNetworkResponse() {
    val e = d_2.a(response(200, response(503)))
    assertEquals(503, field(e, "responseCode"))
    assertEquals("30", (field(e, "responseHeaders") as Headers)["Retry-After"])

    val none = d_2.a(response(200))
    assertNull(field(none, "responseCode"))
    assertNull(field(none, "responseHeaders"))
  }
}
