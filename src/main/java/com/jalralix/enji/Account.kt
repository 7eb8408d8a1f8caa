/*
 * Draws the account part of settings from the shared engine state BernEngine.enji and the window's
 * App_MainDraft session. Account picks a view by login state: the signed-in row, a lone sign-in
 * button, or, for any other state, the SignIn form. The form's fields write only to the draft
 * until a button passes the draft's values to a BernEngine call. QrCode draws the address held in
 * enji.qr as a code. Each piece also registers a BernControl, so the control channel can read or
 * drive it by target.
 */
package com.jalralix.enji

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.bern.runtime.BernControl
import dev.bern.runtime.BernControlActions
import dev.bern.runtime.BernText
import dev.bern.runtime.BernWindowContext
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** The account: sign in (each way of it), the signed-in account's name and avatar, sign out. */
@Composable
fun Account(window: BernWindowContext) {
    val enji = BernEngine.enji
    val draft = window.session(App_MainDraft::class.java)
    // The control's value joins the login state's name and the nickname, then trims: signed out
    // with an empty nickname it reads "Out", not "Out ".
    BernControl("account.status", "text", enji.login.bernLabel, actions = BernControlActions(value = { "${enji.login.name} ${enji.nickname}".trim() }))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only In and Out get their own branch. Every other login state, such as waiting on a QR
        // code or filling in a form, shows the sign-in form.
        when (enji.login) {
            App_Login.In -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Avatar(enji.avatar, enji.nickname, "account.avatar")
                Text(enji.nickname, style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("account.nickname"))
                EnjiButton("account.sign_out", BernText.string("account.sign_out"), plain = true) { BernEngine.enjiSignOut(window) }
            }
            App_Login.Out -> EnjiButton("account.sign_in", BernText.string("account.sign_in")) { BernEngine.enjiSignIn(window) }
            else -> SignIn(window, enji, draft)
        }
    }
}

/** The sign-in address as a QR code: its modules dark squares on white. */
@Composable
private fun QrCode(url: String) {
    // The matrix is built once per address. Asking ZXing for 0 by 0 returns the code at its own
    // size, one bit per module plus the quiet zone, and the canvas scales it. An empty address
    // gives null, and the square stays blank white.
    val code = remember(url) { url.takeIf { it.isNotEmpty() }?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 0, 0) } }
    Canvas(Modifier.size(160.dp).background(Color.White, RoundedCornerShape(12.dp)).testTag("signin.qr")) {
        code ?: return@Canvas
        // Cells are square and take their size from the canvas width: a 480 px canvas over a
        // 33-module matrix gives cells about 14.5 px wide.
        val cell = size.width / code.width
        for (y in 0 until code.height) for (x in 0 until code.width) {
            if (code[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
        }
    }
}

/**
 * The form for every login state but In and Out: the way to sign in, that way's fields, any error,
 * and submit and cancel. Typed values live in the draft. enji supplies what the engine reports
 * back, such as smsWait and signing.
 */
@Composable
private fun SignIn(window: BernWindowContext, enji: App_EnjiState, draft: App_MainDraft) {
    // A chosen way only goes to the engine. The fields below switch when enji.signInWay comes back
    // changed, not on the click itself.
    EnjiChoice("signin.way", BernText.string("account.way"), App_SignInWay.entries, enji.signInWay, { it.name }, { it.bernLabel }) {
        BernEngine.enjiSetSignInWay(it, window)
    }
    when (enji.signInWay) {
        App_SignInWay.Code -> {
            // The code encodes the address that scans it.
            BernControl("signin.qr", "image", BernText.string("account.qr"), actions = BernControlActions(value = { enji.qr.url }))
            QrCode(enji.qr.url)
            Text(enji.login.bernLabel, modifier = Modifier.testTag("signin.state"))
            // The scanner's name and avatar are shown only in the Scanned state.
            if (enji.login == App_Login.Scanned) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Avatar(enji.scannerAvatar, enji.scanner, "signin.scanner_avatar")
                Text(enji.scanner, modifier = Modifier.testTag("signin.scanner"))
            }
            // Only an expired code offers a refresh, which starts sign-in again to get a fresh
            // code.
            if (enji.login == App_Login.Expired) {
                EnjiButton("signin.refresh", BernText.string("account.refresh_code")) { BernEngine.enjiSignIn(window) }
            }
        }
        App_SignInWay.Phone -> {
            EnjiField("signin.phone", BernText.string("account.phone"), draft.phone) { draft.phone = it }
            EnjiSwitch("signin.by_password", BernText.string("account.by_password"), draft.byPassword) { draft.byPassword = it }
            if (draft.byPassword) {
                // The phone password and the email form's password both read and write
                // draft.password, so text typed under one way carries into the other.
                EnjiField("signin.password", BernText.string("account.password"), draft.password, secret = true) { draft.password = it }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        EnjiField("signin.sms_code", BernText.string("account.sms_code"), draft.smsCode) { draft.smsCode = it }
                    }
                    // With smsWait at 42, the label is the account.resend_in text filled with "42"
                    // and the button is disabled. Only at 0 does it read account.send_code and
                    // take clicks.
                    val label = if (enji.smsWait > 0) BernText.format("account.resend_in", listOf(enji.smsWait.toString()))
                    else BernText.string("account.send_code")
                    EnjiButton("signin.send_code", label, enabled = enji.smsWait == 0L, plain = true) {
                        BernEngine.enjiSendSmsCode(draft.phone, window)
                    }
                }
            }
        }
        App_SignInWay.Email -> {
            EnjiField("signin.email", BernText.string("account.email"), draft.email) { draft.email = it }
            EnjiField("signin.password", BernText.string("account.password"), draft.password, secret = true) { draft.password = it }
        }
    }
    // An empty error string means no error, so nothing is drawn.
    if (enji.signInError.isNotEmpty()) {
        Text(enji.signInError, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("signin.error"))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The Code way has no submit button: it signs in when the polled code is confirmed.
        if (enji.signInWay != App_SignInWay.Code) {
            // Disabled while enji.signing is set, so a second submit cannot start during a
            // request.
            EnjiButton("signin.submit", BernText.string("account.sign_in"), enabled = !enji.signing) {
                // Email is checked first, so the byPassword switch matters only for the phone way.
                // A phone sign-in with byPassword off sends the SMS code.
                when {
                    enji.signInWay == App_SignInWay.Email -> BernEngine.enjiSignInByEmail(draft.email, draft.password, window)
                    draft.byPassword -> BernEngine.enjiSignInByPassword(draft.phone, draft.password, window)
                    else -> BernEngine.enjiSignInBySms(draft.phone, draft.smsCode, window)
                }
            }
        }
        EnjiButton("signin.cancel", BernText.string("bern.cancel"), plain = true) { BernEngine.enjiCancelSignIn(window) }
    }
}
