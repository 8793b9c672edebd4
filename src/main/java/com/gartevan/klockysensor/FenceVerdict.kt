package com.gartevan.klockysensor

/** Result of [FencePredicate.classify]. */
enum class FenceVerdict { INSIDE, OUTSIDE, AMBIGUOUS, NO_OPINION }
