// Stand-in for androidx.work (not served): the constraints a request carries. The stand-in's
// scheduler treats the network as connected.
package androidx.work

enum class NetworkType { NOT_REQUIRED, CONNECTED }

class Constraints private constructor(val requiredNetworkType: NetworkType) {
    class Builder {
        private var network = NetworkType.NOT_REQUIRED
        fun setRequiredNetworkType(type: NetworkType): Builder = apply { network = type }
        fun build(): Constraints = Constraints(network)
    }
}
