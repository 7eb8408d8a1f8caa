/*
 * Maps each app page to a label key, a name string and a u32 wire value, and back. encode writes
 * the entry's ordinal and decode reads it through a fixed table, so the two agree only while the
 * entry order matches that table.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernLabeled
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernText
import dev.bern.runtime.BernWriter

enum class App_Page : BernLabeled {
    Home,
    Library,
    Local,
    History,
    Settings,
    Charts,
    /**
     * Adding or reordering entries shifts the ordinals, so the table in decode must be changed to
     * match.
     */
    Search, ;

    override val bernLabel: String
        get() = when (this) {
            Home -> BernText.string("Page.Home")
            Library -> BernText.string("Page.Library")
            Local -> BernText.string("Page.Local")
            History -> BernText.string("Page.History")
            Settings -> BernText.string("Page.Settings")
            Charts -> BernText.string("Page.Charts")
            Search -> BernText.string("Page.Search")
        }

    val bernName: String
        get() = name

    fun encode(writer: BernWriter) {
        writer.u32(ordinal)
    }

    companion object {
        fun fromBernName(name: String): App_Page? =
            entries.firstOrNull { it.bernName == name }

        @Throws(BernDecodeError::class)
        fun decode(reader: BernReader): App_Page =
            when (reader.u32()) {
                0 -> Home
                1 -> Library
                2 -> Local
                3 -> History
                4 -> Settings
                5 -> Charts
                6 -> Search
                else -> throw BernDecodeError("invalid Page")
            }
    }
}
