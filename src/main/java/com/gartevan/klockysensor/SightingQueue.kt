/*
 * Keeps sightings in one SQLite table and hands them out for upload. SightingIngest calls append,
 * which assigns an id, builds an idempotency key, inserts the row and trims the table to 5000 rows
 * inside one transaction. The upload side calls batch to sweep rows older than 36 hours and read
 * one generation's rows in priority order, then reports back through bumpAttempts or deleteIds.
 * wipeOther and wipeAll clear rows by generation. Every public data method is synchronized on the
 * single instance that get creates.
 */
package com.gartevan.klockysensor

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLite-backed sighting queue. One helper instance serializes all access
 * with synchronized methods. Rows are tagged with the generation they were
 * recorded under.
 *
 * Version 2 adds the nullable `transition` column.
 */
class SightingQueue private constructor(ctx: Context) :
    SQLiteOpenHelper(ctx, "klocky_sensor.db", null, VERSION) {
    companion object {
        private const val TABLE_NAME = "sightings"
        const val VERSION = 2

        /**
         * Volatile makes a published instance visible to other threads before they take the lock.
         */
        @Volatile
        private var instance: SightingQueue? = null

        fun get(context: Context): SightingQueue =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two racing callers from each
                // building a helper.
                instance ?: SightingQueue(context.applicationContext).also { instance = it }
            }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // inside is nullable, which keeps the tri-state of Fix.inside; attempts starts at 0 and
        // key may never be null.
        db.execSQL(
            "CREATE TABLE $TABLE_NAME (id INTEGER PRIMARY KEY AUTOINCREMENT, generation INTEGER NOT NULL, " +
                "at_ms INTEGER NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL, acc REAL, inside INTEGER, " +
                "battery REAL, mock INTEGER NOT NULL, key TEXT NOT NULL, attempts INTEGER NOT NULL DEFAULT 0, " +
                "transition TEXT)",
        )
        // The index matches batch's filter on generation and its ordering by at_ms.
        db.execSQL("CREATE INDEX ${TABLE_NAME}_gen_at ON $TABLE_NAME (generation, at_ms)")
    }

    /** v1 -> v2: adds the transition column. Idempotent via the schema
     *  probe, so a re-run never fails on an existing column. */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Fresh installs get the column from onCreate, so only databases older than version 2
        // reach this ALTER.
        if (oldVersion < 2 && !hasColumn(db, "transition")) {
            db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN transition TEXT")
        }
    }

    private fun hasColumn(db: SQLiteDatabase, column: String): Boolean =
        db.rawQuery("PRAGMA table_info($TABLE_NAME)", null).use { cursor ->
            val nameIndex = cursor.getColumnIndex("name")
            while (cursor.moveToNext()) {
                // A cursor without a name column reports false for every row instead of failing.
                if (nameIndex >= 0 && cursor.getString(nameIndex) == column) return@use true
            }
            false
        }

    @Synchronized
    fun append(generation: Int, installationId: String, fix: Fix): String {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Next id: past both the AUTOINCREMENT high-water mark and the
            // largest id currently stored.
            val id = db.compileStatement(
                "SELECT MAX(" +
                    "COALESCE((SELECT seq FROM sqlite_sequence WHERE name = '$TABLE_NAME'), 0), " +
                    "COALESCE((SELECT MAX(id) FROM $TABLE_NAME), 0)) + 1",
            ).simpleQueryForLong()
            // Example: the sequence at 40 after deletes and MAX(id) at 12 give id 41. Because the
            // id is inserted explicitly, AUTOINCREMENT moves its sequence up to 41, so an id from
            // a deleted row is never handed out again and each key built from it stays distinct.
            val key = IdempotencyKey.build(installationId, fix.atMs, id)
            // If the insert throws, finally ends the transaction without marking it successful, so
            // the insert and the trim roll back and the exception reaches the caller.
            db.insertOrThrow(
                TABLE_NAME,
                null,
                ContentValues().apply {
                    put("id", id)
                    put("generation", generation)
                    put("at_ms", fix.atMs)
                    put("lat", fix.lat)
                    put("lng", fix.lng)
                    if (fix.accuracyM != null) put("acc", fix.accuracyM) else putNull("acc")
                    if (fix.inside != null) put("inside", if (fix.inside) 1 else 0) else putNull("inside")
                    if (fix.battery != null) put("battery", fix.battery) else putNull("battery")
                    put("mock", if (fix.mock) 1 else 0)
                    put("key", key)
                    put("attempts", 0)
                    if (fix.transition != null) put("transition", fix.transition) else putNull("transition")
                },
            )
            // Cap the table at 5000 rows, dropping the oldest first.
            val over = count(db) - QueuePolicy.CAP
            // Counted after the insert, so 5001 rows delete exactly one, the oldest by at_ms with
            // ties broken by id; a freshly appended fix with the oldest capture time can be the
            // one removed.
            if (over > 0) {
                db.execSQL(
                    "DELETE FROM $TABLE_NAME WHERE id IN " +
                        "(SELECT id FROM $TABLE_NAME ORDER BY at_ms ASC, id ASC LIMIT $over)",
                )
            }
            db.setTransactionSuccessful()
            return key
        } finally {
            db.endTransaction()
        }
    }

    /** The next upload batch for [generation] at wall clock [nowMs]: first
     *  sweeps rows older than 36h, then reads up to 500 rows of the
     *  generation and hands them to QueuePolicy.batch. */
    @Synchronized
    fun batch(generation: Int, nowMs: Long): List<SightingRow> {
        val db = writableDatabase
        // The sweep removes old rows of every generation, not only the one requested.
        db.execSQL("DELETE FROM $TABLE_NAME WHERE at_ms < ${nowMs - QueuePolicy.MAX_AGE_MS}")
        val rows = ArrayList<SightingRow>()
        val statement = db.compileStatement(
            "SELECT COALESCE(MAX(at_ms), -1) FROM $TABLE_NAME " +
                "WHERE generation = ? AND transition IS NOT NULL",
        ).apply { bindLong(1, generation.toLong()) }
        // -1 stands for "no transition row in this generation".
        val lastTransition = statement.simpleQueryForLong()
        // When a transition row exists, rows stamped at or after the newest
        // one come first.
        val order = if (lastTransition >= 0) {
            "(at_ms < $lastTransition) ASC, at_ms ASC, id ASC"
        } else {
            "at_ms ASC, id ASC"
        }
        // In SQLite false sorts before true. With the newest transition at 100, rows at 100 and
        // 150 come before rows at 50 and 90, each group in time order.
        db.query(
            TABLE_NAME,
            null,
            "generation = ?",
            arrayOf(generation.toString()),
            null,
            null,
            order,
            QueuePolicy.BATCH.toString(),
        ).use { cursor ->
            val colTransition = cursor.getColumnIndex("transition")
            while (cursor.moveToNext()) {
                // The first eleven columns are read by position in the order onCreate declares
                // them; transition is looked up by name.
                rows.add(
                    SightingRow(
                        id = cursor.getLong(0),
                        generation = cursor.getInt(1),
                        atMs = cursor.getLong(2),
                        lat = cursor.getDouble(3),
                        lng = cursor.getDouble(4),
                        accuracyM = if (cursor.isNull(5)) null else cursor.getDouble(5),
                        inside = if (cursor.isNull(6)) null else cursor.getInt(6) == 1,
                        battery = if (cursor.isNull(7)) null else cursor.getDouble(7),
                        mock = cursor.getInt(8) == 1,
                        key = cursor.getString(9),
                        attempts = cursor.getInt(10),
                        transition = if (colTransition >= 0 && !cursor.isNull(colTransition)) cursor.getString(colTransition) else null,
                    ),
                )
            }
        }
        // At most 500 rows reach QueuePolicy, which may return fewer.
        return QueuePolicy.batch(rows, generation, nowMs)
    }

    @Synchronized
    fun bumpAttempts(sent: List<SightingRow>) {
        // An empty list returns before the database is opened.
        if (sent.isEmpty()) return
        // Ids QueuePolicy gives up on are deleted instead of bumped.
        val dead = QueuePolicy.afterKeep(sent).second
        val db = writableDatabase
        val sentIds = sent.map { it.id }
        // Chunking keeps each IN list at 500 ids or fewer; 1200 ids make three UPDATEs.
        for (chunk in (sentIds - dead.toSet()).chunked(500)) {
            db.execSQL(
                "UPDATE $TABLE_NAME SET attempts = attempts + 1 " +
                    "WHERE id IN (${chunk.joinToString(",")})",
            )
        }
        // Rows QueuePolicy gave up on are removed after the surviving rows are bumped.
        deleteIds(dead)
    }

    @Synchronized
    fun deleteIds(ids: List<Long>) {
        if (ids.isEmpty()) return
        val db = writableDatabase
        for (chunk in ids.chunked(500)) {
            db.execSQL("DELETE FROM $TABLE_NAME WHERE id IN (${chunk.joinToString(",")})")
        }
    }

    @Synchronized
    fun count(): Int = count(readableDatabase)

    /**
     * Takes the db explicitly so append can count inside its own open transaction.
     */
    private fun count(db: SQLiteDatabase): Int =
        db.compileStatement("SELECT COUNT(*) FROM $TABLE_NAME").simpleQueryForLong().toInt()

    @Synchronized
    fun wipeOther(current: Int) {
        // Removes every row not tagged with the given generation.
        writableDatabase.execSQL("DELETE FROM $TABLE_NAME WHERE generation != $current")
    }

    @Synchronized
    fun wipeAll() {
        writableDatabase.execSQL("DELETE FROM $TABLE_NAME")
    }
}
