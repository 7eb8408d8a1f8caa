/*
 * Runs the sign-in flow against engine.service and writes each result into engine.enji through
 * engine.update. A command number picks the step. Asynchronous answers are checked against qrKey
 * or attempt before they touch state, so a QR request or poll that was cancelled or replaced
 * changes nothing. Sign-ins go through signedIn and sign-outs through signedOut, which keep the
 * service token, the saved file and the library's own lists in step.
 */
package com.jalralix.enji

import dev.bern.runtime.BernReader
import org.json.JSONObject
import java.io.File

/**
 * Signing in to the online music service (commands 1 to 9): by QR code, by phone with an SMS code
 * or a password, or by email. The account's token is kept in the app's files, so it stays signed
 * in across a restart.
 */
class EnjiAccount(private val engine: EnjiEngine) {
    private val service get() = engine.service
    private val saved get() = File(engine.core.bridge.context.filesDir, "enji-account")
    /** The QR code being waited on; null once it is done with or cancelled. */
    private var qrKey: String? = null
    /** Counts the QR attempts, so the answer to one that was given up is dropped. */
    private var attempt = 0

    /** Picks up the account kept from the last run. */
    fun start() {
        // The saved token is set at once and then checked by refresh. A signed_out failure there
        // clears both the token and the file.
        if (saved.isFile) {
            service.token = saved.readText()
            refresh()
        }
    }

    fun command(number: Int, params: BernReader) {
        when (number) {
            1 -> refresh()
            2 -> begin(engine.enji.signInWay)
            // Nulling qrKey stops any poll, and bumping attempt makes a pending key request's
            // answer stale.
            3 -> {
                qrKey = null
                attempt++
                engine.update { copy(login = App_Login.Out, signing = false, signInError = "") }
            }
            4 -> App_SignInWay.decode(params).let { way ->
                engine.update { copy(signInWay = way, signInError = "") }
                // The way changes even when signed in, but a new flow starts only when not signed
                // in.
                if (engine.enji.login != App_Login.In) begin(way)
            }
            // Success starts a 60 second countdown. A failure shows its message and leaves the
            // wait as it was.
            5 -> params.text().let { phone ->
                service.call("/sms/send", mapOf("phone" to phone)) { _, failure ->
                    if (failure != null) engine.update { copy(signInError = failure.message) } else countDown(60)
                }
            }
            // The reader is consumed in order, so the sender must write the phone or email first,
            // then the code or password.
            6 -> signIn("/login/sms", mapOf("phone" to params.text(), "code" to params.text()))
            7 -> signIn("/login/password", mapOf("phone" to params.text(), "password" to params.text()))
            8 -> signIn("/login/email", mapOf("email" to params.text(), "password" to params.text()))
            9 -> {
                // The server's answer to logout is ignored, and the local sign-out happens at once
                // either way.
                service.call("/logout") { _, _ -> }
                signedOut()
            }
        }
    }

    private fun begin(way: App_SignInWay) {
        qrKey = null
        // Bumping attempt before the request makes any earlier key request's answer stale.
        val mine = ++attempt
        // Ways other than Code only need the form, so no request is made.
        if (way != App_SignInWay.Code) return engine.update { copy(login = App_Login.Form) }
        engine.update { copy(login = App_Login.Loading, qr = App_MediaSource(""), scanner = "", scannerAvatar = App_MediaSource("")) }
        service.call("/login/qr/key") { answer, failure ->
            if (mine != attempt) return@call
            // A failed key request drops back to Out with the failure's message. Any answer that
            // does reach this point still belongs to the current attempt.
            if (answer == null) return@call engine.update { copy(login = App_Login.Out, signInError = failure!!.message) }
            val key = answer.getString("key")
            qrKey = key
            engine.update { copy(login = App_Login.Waiting, qr = App_MediaSource(answer.getString("url"))) }
            poll(key)
        }
    }

    // Asks about the QR code every second while it waits to be scanned and confirmed.
    private fun poll(key: String) {
        service.call("/login/qr/check", mapOf("key" to key)) { answer, _ ->
            if (qrKey != key) return@call
            // confirmed and expired end the polling by returning. scanned, any other state, or a
            // failed call with no answer falls through and polls again a second later.
            when (answer?.getString("state")) {
                "confirmed" -> return@call signedIn(answer)
                "expired" -> return@call engine.update { copy(login = App_Login.Expired) }
                "scanned" -> engine.update {
                    copy(login = App_Login.Scanned, scanner = answer.getString("nickname"), scannerAvatar = App_MediaSource(answer.getString("avatar")))
                }
            }
            // The key is checked again when the timer fires, because a cancel or a new attempt may
            // have come in meanwhile.
            service.later(1000) { if (qrKey == key) poll(key) }
        }
    }

    private fun countDown(seconds: Long) {
        engine.update { copy(smsWait = seconds) }
        // Each step continues only if smsWait still holds the value that step set. From 60 it goes
        // to 59 after a second, and so on down to 0. If signedIn resets it to 0 while 59 is
        // showing, the next tick finds 0, not 59, and stops.
        if (seconds > 0) service.later(1000) { if (engine.enji.smsWait == seconds) countDown(seconds - 1) }
    }

    private fun signIn(path: String, params: Map<String, String>) {
        engine.update { copy(signing = true, signInError = "") }
        service.call(path, params) { answer, failure ->
            if (answer != null) signedIn(answer) else engine.update { copy(signing = false, signInError = failure!!.message) }
        }
    }

    private fun signedIn(answer: JSONObject) {
        qrKey = null
        // The token goes to the service for later calls and to the file for the next start, before
        // the state shows the account.
        service.token = answer.getString("token")
        saved.writeText(answer.getString("token"))
        engine.update {
            copy(
                login = App_Login.In, nickname = answer.getString("nickname"), avatar = App_MediaSource(answer.getString("avatar")),
                signing = false, signInError = "", qr = App_MediaSource(""), smsWait = 0L,
            )
        }
        engine.library.loadMine()
    }

    private fun refresh() {
        // With no token there is no account to ask about.
        if (service.token == null) return
        service.call("/account") { answer, failure ->
            when {
                answer != null -> {
                    engine.update { copy(login = App_Login.In, nickname = answer.getString("nickname"), avatar = App_MediaSource(answer.getString("avatar"))) }
                    engine.library.loadMine()
                }
                // Only a signed_out failure ends the session. Any other failure leaves the login
                // as it was.
                failure?.code == "signed_out" -> signedOut()
            }
        }
    }

    private fun signedOut() {
        qrKey = null
        service.token = null
        saved.delete()
        engine.update { copy(login = App_Login.Out, nickname = "", avatar = App_MediaSource(""), signing = false, signInError = "") }
        engine.library.clearMine()
    }
}
