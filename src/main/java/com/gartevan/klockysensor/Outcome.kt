package com.gartevan.klockysensor

/** What to do with a drained sensor batch. */
sealed class Outcome {
    /** Evidence delivered; delete it. */
    object DeleteSent : Outcome()
    /** Keep and retry no earlier than [ms]. */
    data class Backoff(val ms: Long) : Outcome()
    /** The credential can no longer send. */
    object CredentialExpired : Outcome()
    /** Drop off for the day. */
    object DropOffForDay : Outcome()
    /** The sensor is turned off. */
    object NativeOff : Outcome()
    /** The batch is rejected; delete it. */
    object Drop : Outcome()
    /** Keep the batch. */
    object Keep : Outcome()
}
