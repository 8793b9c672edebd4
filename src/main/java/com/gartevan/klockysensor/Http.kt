/*
 * Makes synchronous authenticated GET and POST calls that exchange JSON text and return the
 * status, body and integer Retry-After. Both public methods go through exchange, which opens a
 * connection, sets the headers, writes an optional body and reads whichever response stream
 * matches the status. The connection is always disconnected at the end.
 */
package com.gartevan.klockysensor

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Thin, synchronous HTTP over HttpURLConnection. Callers are responsible for running this off
 * the main thread. TLS is default; there's no pinning.
 */
object Http {
    const val SENSOR_CONFIG_PATH = "/kapi/v1/attendance/mobile/sensor-config/"
    const val SIGHTINGS_PATH = "/kapi/v1/attendance/mobile/sightings/"

    /**
     * This limit applies to connecting and to reading separately, so one call can wait longer than
     * 20 seconds in total.
     */
    private const val TIMEOUT_MS = 20_000

    data class Response(
        val status: Int,
        val body: String?,
        val retryAfterS: Int?,
    )

    fun get(url: String, token: String): Response = exchange("GET", url, token, body = null)

    fun post(url: String, token: String, body: String): Response = exchange("POST", url, token, body)

    // Deliberately narrow catches: transport failures (IOException) and SecurityException map to
    // status 0; anything else propagates.
    private fun exchange(method: String, url: String, token: String, body: String?): Response {
        /**
         * This is declared outside the try so that finally can still disconnect a connection
         * opened before a later step throws.
         */
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "GartevanKlockySensor/1 (android)")
            }
            // Only POST passes a body. Setting doOutput before the stream is opened lets the write
            // go through, and the UTF-8 content type matches the encoded bytes.
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            // A status of 400 or higher reads errorStream, which can be null, and then the
            // response body is null.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            val responseBody = stream?.use { s ->
                ByteArrayOutputStream().use { out ->
                    s.copyTo(out)
                    out.toString(Charsets.UTF_8.name())
                }
            }
            // Only the delay-seconds form is parsed. An HTTP-date value or a missing header gives
            // null.
            val retryAfter = conn.getHeaderField("Retry-After")?.trim()?.toIntOrNull()
            return Response(status, responseBody, retryAfter)
        } catch (_: IOException) {
            // Offline / transport / timeout: status 0.
            return Response(0, null, null)
        } catch (_: SecurityException) {
            // A status of 0 is returned for both catches, so callers cannot tell a security
            // failure from a network one.
            return Response(0, null, null)
        } finally {
            conn?.disconnect()
        }
    }
}
