// Stand-in for androidx.security.crypto (not served; the Keystore is a device part): the key only
// names its scheme.
package androidx.security.crypto

import android.content.Context

class MasterKey private constructor(val keyScheme: KeyScheme) {
    enum class KeyScheme { AES256_GCM }

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var scheme = KeyScheme.AES256_GCM
        fun setKeyScheme(scheme: KeyScheme): Builder = apply { this.scheme = scheme }
        fun build(): MasterKey = MasterKey(scheme)
    }
}
