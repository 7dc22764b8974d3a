/*
 * Keeps cached phonebooks in a SQLite file with two tables. servers holds one XML fragment per
 * (url, org id) pair, and phonebooks holds one row per url with its last-modified value and a
 * complete flag. save writes both tables together, getLastModified reads back the value to send
 * with the next request, loadWebServers lists the fragments, and clear removes them.
 */
package epic.mychart.android.library.prelogin.phonebook

import android.app.Application
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The stored phonebooks: for each phonebook URL its `<WebServer>` fragments by org id, and the
 * last-modified date the phonebook service gave for it.
 */
class PhonebookDatabase(application: Application) :
    SQLiteOpenHelper(application, "phonebook.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // The composite key lets the same org id appear under several urls, while a second insert
        // for the same pair replaces the first.
        db.execSQL("CREATE TABLE servers (url TEXT NOT NULL, org_id TEXT NOT NULL, xml TEXT NOT NULL, PRIMARY KEY (url, org_id))")
        db.execSQL("CREATE TABLE phonebooks (url TEXT PRIMARY KEY, last_modified TEXT, complete INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Returns null when nothing was saved for url, and also when it was saved with a null
     * lastModified.
     */
    fun getLastModified(url: String): String? =
        readableDatabase.rawQuery("SELECT last_modified FROM phonebooks WHERE url = ?", arrayOf(url)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    /** Drops what is stored for [url]; a null url drops every stored phonebook. */
    fun clear(url: String?) {
        writableDatabase.run {
            if (url == null) {
                delete("servers", null, null)
                delete("phonebooks", null, null)
            } else {
                delete("servers", "url = ?", arrayOf(url))
                delete("phonebooks", "url = ?", arrayOf(url))
            }
        }
    }

    /**
     * Stores [servers] for [url]. A complete phonebook replaces what was stored; an incomplete one
     * (only the changed organizations) is merged into it.
     */
    fun save(url: String, servers: Map<String, String>, lastModified: String?, isComplete: Boolean) {
        val db = writableDatabase
        // One transaction makes the delete, the fragment inserts and the header row land together.
        // If any step throws, setTransactionSuccessful is skipped and endTransaction rolls all of
        // it back.
        db.beginTransaction()
        try {
            if (isComplete) {
                // Only a complete phonebook wipes the url's old fragments. For an incomplete one,
                // orgs not in servers keep their stored xml.
                db.delete("servers", "url = ?", arrayOf(url))
            }
            for ((orgId, xml) in servers) {
                db.insertWithOnConflict("servers", null, ContentValues().apply {
                    put("url", url)
                    put("org_id", orgId)
                    put("xml", xml)
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            // CONFLICT_REPLACE on the url key leaves exactly one header row per url, overwriting
            // the previous lastModified and complete values.
            db.insertWithOnConflict("phonebooks", null, ContentValues().apply {
                put("url", url)
                put("last_modified", lastModified)
                put("complete", if (isComplete) 1 else 0)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun loadWebServers(url: String): Collection<String> =
        readableDatabase.rawQuery("SELECT xml FROM servers WHERE url = ? ORDER BY rowid", arrayOf(url)).use {
            val servers = ArrayList<String>()
            while (it.moveToNext()) servers.add(it.getString(0))
            servers
        }
}
