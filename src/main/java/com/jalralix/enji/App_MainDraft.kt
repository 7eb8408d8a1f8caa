/*
 * Keeps thirteen draft values as Compose state that is mirrored into a Bern session. Each public
 * property reads a private state field. Its setter sends the new value through window.set with
 * group 1 and a fixed field index from 0 to 12, and changes local state only on success. load
 * replaces all thirteen fields from a BernReader in that same index order and writes nothing back.
 * Nested types such as App_MediaSource supply their own encode and decode for their slots.
 */
package com.jalralix.enji

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernSessionState

/**
 * The argument 1 passed to BernSessionState matches the first argument of every window.set call
 * below.
 */
class App_MainDraft : BernSessionState(1) {
    /**
     * The backing fields are Compose state, so UI that reads a property recomposes when a setter
     * succeeds or load runs.
     */
    private var bern_now by mutableStateOf(false)
    private var bern_line by mutableStateOf(0L)
    private var bern_browsing by mutableStateOf(false)
    private var bern_shelf by mutableStateOf(App_Shelf.Mine)
    private var bern_folder by mutableStateOf(App_MediaSource(""))
    private var bern_plugin_file by mutableStateOf(App_MediaSource(""))
    private var bern_new_name by mutableStateOf("")
    private var bern_match_words by mutableStateOf("")
    private var bern_phone by mutableStateOf("")
    private var bern_sms_code by mutableStateOf("")
    private var bern_by_password by mutableStateOf(false)
    private var bern_password by mutableStateOf("")
    private var bern_email by mutableStateOf("")

    // Each setter stores the value locally only once the window accepts the write.
    var now: Boolean
        get() = bern_now
        set(value) {
            // If window is null the safe call yields null, null == true is false, and the value is
            // dropped just as when set returns false; the caller gets no error either way.
            if (window?.set(1, 0) { writer -> writer.bool(value) } == true) {
                bern_now = value
            }
        }

    var line: Long
        get() = bern_line
        set(value) {
            if (window?.set(1, 1) { writer -> writer.i64(value) } == true) {
                bern_line = value
            }
        }

    var browsing: Boolean
        get() = bern_browsing
        set(value) {
            if (window?.set(1, 2) { writer -> writer.bool(value) } == true) {
                bern_browsing = value
            }
        }

    var shelf: App_Shelf
        get() = bern_shelf
        set(value) {
            // shelf writes itself through App_Shelf.encode, which load mirrors with
            // App_Shelf.decode.
            if (window?.set(1, 3) { writer -> value.encode(writer) } == true) {
                bern_shelf = value
            }
        }

    var folder: App_MediaSource
        get() = bern_folder
        set(value) {
            // folder and pluginFile, at indices 4 and 5, both go through App_MediaSource.encode,
            // which writes the url as one text value.
            if (window?.set(1, 4) { writer -> value.encode(writer) } == true) {
                bern_folder = value
            }
        }

    var pluginFile: App_MediaSource
        get() = bern_plugin_file
        set(value) {
            if (window?.set(1, 5) { writer -> value.encode(writer) } == true) {
                bern_plugin_file = value
            }
        }

    var newName: String
        get() = bern_new_name
        set(value) {
            if (window?.set(1, 6) { writer -> writer.text(value) } == true) {
                bern_new_name = value
            }
        }

    var matchWords: String
        get() = bern_match_words
        set(value) {
            if (window?.set(1, 7) { writer -> writer.text(value) } == true) {
                bern_match_words = value
            }
        }

    var phone: String
        get() = bern_phone
        set(value) {
            if (window?.set(1, 8) { writer -> writer.text(value) } == true) {
                bern_phone = value
            }
        }

    var smsCode: String
        get() = bern_sms_code
        set(value) {
            if (window?.set(1, 9) { writer -> writer.text(value) } == true) {
                bern_sms_code = value
            }
        }

    var byPassword: Boolean
        get() = bern_by_password
        set(value) {
            if (window?.set(1, 10) { writer -> writer.bool(value) } == true) {
                bern_by_password = value
            }
        }

    var password: String
        get() = bern_password
        set(value) {
            if (window?.set(1, 11) { writer -> writer.text(value) } == true) {
                bern_password = value
            }
        }

    var email: String
        get() = bern_email
        set(value) {
            if (window?.set(1, 12) { writer -> writer.text(value) } == true) {
                bern_email = value
            }
        }

    /**
     * Reads strictly in index order 0 to 12 and assigns the private fields directly, so it
     * bypasses the window checks; if a BernDecodeError is thrown partway, the fields read before
     * it already hold their new values.
     */
    @Throws(BernDecodeError::class)
    override fun load(reader: BernReader) {
        bern_now = reader.bool()
        bern_line = reader.i64()
        bern_browsing = reader.bool()
        bern_shelf = App_Shelf.decode(reader)
        bern_folder = App_MediaSource.decode(reader)
        bern_plugin_file = App_MediaSource.decode(reader)
        bern_new_name = reader.text()
        bern_match_words = reader.text()
        bern_phone = reader.text()
        bern_sms_code = reader.text()
        bern_by_password = reader.bool()
        bern_password = reader.text()
        bern_email = reader.text()
    }
}
