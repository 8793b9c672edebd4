/*
 * Validates a stored server base URL before it is used for requests. The input is trimmed, then
 * refused if it is empty or contains whitespace or control characters. In a debuggable build an
 * http or https prefix is then enough. Otherwise a regex pulls the authority out of an https URL,
 * and the userinfo, backslash, port and host checks must all pass. acceptStored reads the running
 * app's debuggable flag and hands off to accept, which holds every rule and returns the trimmed
 * URL or null.
 */
package com.gartevan.klockysensor

import android.content.Context
import android.content.pm.ApplicationInfo
import java.util.Locale

/**
 * Acceptance of the stored server base URL.
 *
 * The URL is carried onward into HTTP requests together with the credential, so a
 * garbage or hostile value MUST be rejected here rather than discovered later by a
 * request that fails in an unclear place.
 *
 * Release rules, deliberately narrower than "any URI that parses":
 *
 *  - HTTPS scheme only. No `http://`, no custom schemes.
 *  - The host MUST be [ALLOWED_HOST] or a real subdomain of it. Substring checks
 *    are unsafe, so the authority is parsed and the hostname compared exactly
 *    (case-insensitively).
 *  - Optional numeric port only. No userinfo (`user@host`), and no backslash
 *    anywhere in the URL.
 *  - No whitespace, no control characters anywhere.
 *
 * Debuggable builds accept any `http://` or `https://` URL. This is gated on the
 * app's `debuggable` flag, never the variant name.
 */
object BaseUrlPolicy {

    private const val ALLOWED_HOST = "attendance-portal.example"

    // Authority only: everything after the scheme up to the first path, query,
    // fragment or backslash.
    private val HTTPS_AUTH = Regex("""^https://([^/?#\\]+)""", RegexOption.IGNORE_CASE)

    /**
     * The trimmed URL if it is accepted, or `null` if it is not usable.
     *
     * [debuggable] enables the debug-only allowance. Production callers pass the
     * app's real `debuggable` flag.
     */
    fun accept(raw: String?, debuggable: Boolean): String? {
        // A null input becomes an empty string here, so null, empty and all-blank inputs all
        // return null on the next line.
        val url = raw?.trim().orEmpty()
        if (url.isEmpty()) return null
        // Whitespace or control characters anywhere: smuggling / log-injection
        // territory, never legitimate in a host entry.
        if (url.any { it.isWhitespace() || Character.isISOControl(it) }) return null

        // The whitespace and control-character check above still applies in debug, but this branch
        // returns before any host, port, userinfo or backslash check. Its prefix match is
        // case-sensitive, while the release regex ignores case.
        if (debuggable) {
            // Debug: http is allowed. Anything that is not an http(s) URL of any
            // shape is still refused.
            return url.takeIf { it.startsWith("http://") || it.startsWith("https://") }
        }

        // No match means the scheme is not https in any letter case, or nothing follows it before
        // a slash, query, fragment or backslash; either way the URL is refused.
        val m = HTTPS_AUTH.find(url) ?: return null
        val authority = m.groupValues[1]
        if (authority.contains('@')) return null              // userinfo
        val host = authority.substringBefore(':').lowercase(Locale.ROOT)
        // With no colon the empty default is returned, and the port check below is skipped because
        // the authority has no colon.
        val portPart = authority.substringAfter(':', "")

        // Checked on the whole URL because the regex stops the authority at the first backslash,
        // so one later in the URL would not show up in the authority.
        if (url.contains('\\')) return null // a legitimate host entry never contains one
        // A colon must be followed by one to five digits and nothing else. For example, a trailing
        // colon with an empty port, letters, or a second colon such as host:1:2 is refused.
        if (authority.contains(':') && !Regex("""^[0-9]{1,5}$""").matches(portPart)) {
            return null
        }
        // The suffix check needs the leading dot, so x.attendance-portal.example passes while
        // xattendance-portal.example does not; both sides are compared lowercased.
        if (host != ALLOWED_HOST && !host.endsWith(".$ALLOWED_HOST")) return null

        return url
    }

    /** Decision off the running app's own `debuggable` flag. */
    fun acceptStored(context: Context, raw: String?): String? =
        accept(raw, debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
}
