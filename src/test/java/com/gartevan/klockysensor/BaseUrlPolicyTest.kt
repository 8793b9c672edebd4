/*
 * Checks BaseUrlPolicy.accept, which returns the trimmed URL when it passes and null otherwise. In
 * release mode only https on the allowed host or one of its subdomains passes, with an optional
 * port and case ignored in the host. Debuggable builds also accept http, but still no other
 * scheme.
 */
package com.gartevan.klockysensor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BaseUrlPolicyTest {
  @Test fun releaseTakesHttpsOnTheAllowedHostOnly() {
    for (ok in listOf("https://attendance-portal.example", " https://API.attendance-portal.example:8443/x ")) {
      // The expected value is the input trimmed: surrounding spaces go, while the host's case, the
      // port and the path stay.
      assertEquals(ok.trim(), BaseUrlPolicy.accept(ok, debuggable = false))
    }
    // Refused: null or blank, http, a host that merely ends with the allowed name or extends past
    // it, user info, an empty or doubled port, and a backslash or space in the path.
    for (bad in listOf(
      null, " ", "http://attendance-portal.example", "https://xattendance-portal.example",
      "https://attendance-portal.example.evil", "https://u@attendance-portal.example",
      "https://attendance-portal.example:", "https://attendance-portal.example:1:2",
      "https://attendance-portal.example/a\\b", "https://attendance-portal.example/a b",
    )) {
      // The first argument is the assertion message, so a failure names the URL that got through.
      assertNull(bad, BaseUrlPolicy.accept(bad, debuggable = false))
    }
  }

  @Test fun debuggableAlsoTakesHttpButNoOtherScheme() {
    assertEquals("http://127.0.0.1:8080", BaseUrlPolicy.accept("http://127.0.0.1:8080", debuggable = true))
    assertNull(BaseUrlPolicy.accept("ftp://127.0.0.1", debuggable = true))
    // A tab inside the URL is refused even in a debuggable build.
    assertNull(BaseUrlPolicy.accept("http://127.0.0.1/a\tb", debuggable = true))
  }
}
