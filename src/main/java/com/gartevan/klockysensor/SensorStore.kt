/*
 * Provides one process-wide SensorStore that keeps its data in two preference files. The secure
 * record is JSON under the key record in the encrypted file, and the facts are JSON under facts in
 * the private plain file. StoreLogic reads and writes only through the backend methods, and get
 * builds the single instance on first use.
 */
package com.gartevan.klockysensor

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

// The record's store-level rules live in StoreLogic. This subclass supplies the device
// parts: EncryptedSharedPreferences under an AES256-GCM master key for the secure record,
// and plain SharedPreferences for the facts.
class SensorStore private constructor(backend: PrefsBackend) : StoreLogic(backend) {

    private class PrefsBackend(context: Context) : StoreBackend {
        /**
         * Null when building the key or opening the file throws. secureAvailable then reports
         * false, loadSecure passes null to SecureState.fromJson, and saveSecure returns false.
         */
        private val secure: SharedPreferences? = try {
            val master = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context,
                "klocky_sensor_secure",
                master,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            // Master-key or decrypt failure: run without the secure store rather than crash.
            Log.w(TAG, "encrypted prefs unavailable: ${e.javaClass.simpleName}")
            null
        }

        private val facts = context.getSharedPreferences(
            "klocky_sensor_facts", Context.MODE_PRIVATE,
        )

        override val secureAvailable get() = secure != null

        /**
         * A missing entry passes null to Facts.fromJson.
         */
        override fun loadFacts(): Facts = Facts.fromJson(facts.getString("facts", null))

        /**
         * Returns commit's result, so the caller learns whether the write succeeded.
         */
        override fun saveFacts(facts: Facts) =
            this.facts.edit().putString("facts", facts.toJson().toString()).commit()

        override fun loadSecure(): SecureState =
            SecureState.fromJson(secure?.getString("record", null))

        // commit(), not apply(): the write completes before returning.
        override fun saveSecure(state: SecureState) =
            secure?.edit()?.putString("record", state.toJson().toString())?.commit()
                ?: false
    }

    companion object {
        private const val TAG = "KlockySensor"

        @Volatile
        private var INSTANCE: SensorStore? = null

        /**
         * The volatile field and the re-check inside synchronized build only one instance even
         * when threads race. applicationContext keeps the singleton from holding an activity.
         */
        fun get(context: Context): SensorStore =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: SensorStore(PrefsBackend(context.applicationContext))
                    .also { INSTANCE = it }
            }
    }
}
