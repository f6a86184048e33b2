package com.zalletia.sdk.common.storage

import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.ErrorReporter

/**
 * A named store of the SDK: key-value pairs in SharedPreferences and a SQLite database whose tables
 * [createSqlList] makes (run each time the database is opened, so they use "if not exists").
 */
class LocalStorage(name: String, private val createSqlList: List<String> = emptyList()) {
    private val context = ActivityHolder.applicationContext!!
    private val prefs by lazy { context.getSharedPreferences("zalletia_$name", Context.MODE_PRIVATE) }
    private val database by lazy {
        val file = context.getDatabasePath("zalletia_$name.db")
        file.parentFile?.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).also { db ->
            for (sql in createSqlList) {
                db.execSQL(sql)
            }
        }
    }

    fun get(key: String): String? = prefs.getString(key, null)

    fun put(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    /** [commit] writes to disk before returning instead of in the background. */
    fun putBoolean(key: String, value: Boolean, commit: Boolean = false) {
        val editor = prefs.edit().putBoolean(key, value)
        if (commit) editor.commit() else editor.apply()
    }

    fun contains(key: String): Boolean = prefs.contains(key)

    fun execSql(sql: String, vararg args: Any?) {
        database.execSQL(sql, arrayOf(*args))
    }

    /** Every row as a column-to-value map; null when the query fails. */
    fun querySql(sql: String, vararg args: Any?): List<Map<String, Any?>>? {
        return try {
            database.rawQuery(sql, Array(args.size) { args[it]?.toString() }).use { cursor ->
                val rows = mutableListOf<Map<String, Any?>>()
                while (cursor.moveToNext()) {
                    rows += (0 until cursor.columnCount).associate { cursor.getColumnName(it) to value(cursor, it) }
                }
                rows
            }
        } catch (e: SQLException) {
            ErrorReporter.report(e)
            null
        }
    }

    fun queryFirst(sql: String, vararg args: Any?): Map<String, Any?>? = querySql(sql, *args)?.firstOrNull()

    private fun value(cursor: Cursor, index: Int): Any? = when (cursor.getType(index)) {
        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
        Cursor.FIELD_TYPE_STRING -> cursor.getString(index)
        Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(index)
        else -> null
    }

    companion object {
        @Volatile
        private var shared: LocalStorage? = null

        /** The SDK's own store; null until the host's context is attached. */
        fun getInstance(): LocalStorage? {
            if (ActivityHolder.applicationContext == null) {
                return null
            }
            return shared ?: synchronized(this) {
                shared ?: LocalStorage("sdk").also { shared = it }
            }
        }
    }
}
