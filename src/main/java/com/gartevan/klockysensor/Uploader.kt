/*
 * Uploads queued sightings to the server and acts on each server reply. uploadOnce calls
 * uploadBatch repeatedly. Each uploadBatch holds a process-wide lock while it checks the backoff
 * and off times and the stored credential, takes a batch from the queue, posts it, and asks
 * UploadPolicy for an Outcome. apply then deletes rows, sets backoff or off times, or withdraws
 * the credential. A generation captured before the POST stops a reply from changing state that was
 * replaced while the request ran.
 */
package com.gartevan.klockysensor

import android.content.Context
import android.util.Log

/** Process-wide lock so that only one upload batch runs at a time. */
private val UPLOAD_LOCK = Any()

/**
 * Drains buffered sightings, one batch (up to 500 rows) per [uploadBatch] call; [uploadOnce] loops
 * while a full batch was accepted.
 */
class Uploader(private val context: Context) {
    private val store = SensorStore.get(context)
    private val queue = SightingQueue.get(context)

    /**
     * Apply an outcome. Credential and fact updates only happen while the captured generation is
     * still current.
     */
    private fun apply(outcome: Outcome, sent: List<SightingRow>, capture: Capture) {
        val now = System.currentTimeMillis()
        when (outcome) {
            is Outcome.DeleteSent -> {
                // Only the ids that were actually sent are deleted, so rows queued during the POST
                // stay for the next batch.
                queue.deleteIds(sent.map { it.id })
                // Success clears the backoff (never touches offUntilMs).
                store.updateFacts { it.copy(lastUploadMs = now, backoffUntilMs = 0) }
            }
            is Outcome.Drop -> {
                queue.deleteIds(sent.map { it.id })
            }
            is Outcome.CredentialExpired -> store.ifCurrent(capture.generation) {
                // Unregistering and stopping the service happen only when markCredentialUnusable
                // reports true.
                if (store.markCredentialUnusable(capture, "credential_expired")) {
                    SensorRegistrar.unregister(context)
                    SensorService.stop(context)
                }
            }
            is Outcome.NativeOff -> store.ifCurrent(capture.generation) {
                if (store.markCredentialUnusable(capture, "native_off")) {
                    // Unlike credential_expired, this case also wipes the whole queue, including
                    // rows that were not in this batch.
                    queue.wipeAll()
                    SensorRegistrar.unregister(context)
                    SensorService.stop(context)
                }
            }
            is Outcome.DropOffForDay -> {
                queue.deleteIds(sent.map { it.id })
                // Off until the relevant window closes, else for a day.
                val closeMs = WindowSelector.select(store.config(), now)?.closeMs ?: (now + UploadPolicy.OFF_FOR_DAY_MS)
                if (store.generation() == capture.generation) store.updateFacts { it.copy(offUntilMs = closeMs) }
            }
            is Outcome.Backoff -> {
                if (store.generation() == capture.generation) store.updateFacts {
                    it.copy(backoffUntilMs = now + outcome.ms)
                }
            }
            is Outcome.Keep -> queue.bumpAttempts(sent)
        }
    }

    /**
     * One decision and at most one POST, all under the lock. Returns null when there is nothing to do;
     * otherwise the outcome plus whether a full batch (500 rows) was taken.
     */
    private fun uploadBatch(trigger: String): Pair<Outcome, Boolean>? = synchronized(UPLOAD_LOCK) {
        val now = System.currentTimeMillis()
        val f = store.facts()
        // During a backoff or an off period nothing is read from the queue and no request is made.
        if (now < f.backoffUntilMs || now < f.offUntilMs) return null
        val s = store.secure()
        val owner = s.owner ?: return null
        val cred = s.credential ?: return null
        if (!cred.usable || cred.isExpired(now)) return null
        val baseUrl = BaseUrlPolicy.acceptStored(context, s.baseUrl) ?: return null
        val capture = Capture(s.generation, s.credentialRev)
        // The queue is read with the current generation, so only rows for this registration are
        // sent.
        val batch = queue.batch(s.generation, now)
        if (batch.isEmpty()) return null
        val body = UploadPolicy.serialize(owner.installationId, batch).toString()
        val resp = Http.post(baseUrl.trimEnd('/') + "/kapi/v1/attendance/mobile/sightings/", cred.token, body)
        val code = UploadPolicy.codeOf(resp.body)
        val outcome = UploadPolicy.decide(resp.status, code, resp.retryAfterS)
        Log.i(TAG, "upload trigger=$trigger rows=${batch.size} status=${resp.status} code=$code outcome=${outcome::class.java.simpleName}")
        apply(outcome, batch, capture)
        outcome to (batch.size >= QueuePolicy.BATCH)
    }

    companion object {
        private const val TAG = "KlockySensor"
        /** Maximum number of batches drained per trigger. */
        const val MAX_DRAIN_BATCHES = 5
    }

    /**
     * Drains up to [MAX_DRAIN_BATCHES] batches under one trigger, continuing only while the last batch
     * was full and its outcome was DeleteSent. Returns the last outcome; null = nothing to do at all.
     */
    fun uploadOnce(trigger: String): Outcome? {
        var last: Outcome? = null
        repeat(MAX_DRAIN_BATCHES) {
            // A null on the first pass returns null; a null on a later pass returns the previous
            // batch's outcome.
            val r = uploadBatch(trigger) ?: return last
            last = r.first
            // For example, with 1,200 rows that are all accepted, batches of 500 and 500 continue,
            // and the batch of 200 is not full, so the loop stops after three POSTs.
            if (!r.second || r.first != Outcome.DeleteSent) return last
        }
        return last
    }
}
