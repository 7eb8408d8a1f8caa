package com.jalralix.enji

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.bern.runtime.BernControl
import dev.bern.runtime.BernControlActions
import dev.bern.runtime.BernText
import dev.bern.runtime.BernWindowContext

/** The account: sign in (each way of it), the signed-in account's name and avatar, sign out. */
@Composable
fun Account(window: BernWindowContext) {
    val enji = BernEngine.enji
    val draft = window.session(App_MainDraft::class.java)
    BernControl("account.status", "text", enji.login.bernLabel, actions = BernControlActions(value = { "${enji.login.name} ${enji.nickname}".trim() }))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (enji.login) {
            App_Login.In -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Avatar(enji.nickname)
                Text(enji.nickname, style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("account.nickname"))
                EnjiButton("account.sign_out", BernText.string("account.sign_out"), plain = true) { BernEngine.enjiSignOut(window) }
            }
            App_Login.Out -> EnjiButton("account.sign_in", BernText.string("account.sign_in")) { BernEngine.enjiSignIn(window) }
            else -> SignIn(window, enji, draft)
        }
    }
}

/** A plain placeholder avatar: the name's first letter on a solid circle. */
@Composable
private fun Avatar(name: String) {
    Box(Modifier.size(40.dp).background(MaterialTheme.colorScheme.primary, CircleShape), contentAlignment = Alignment.Center) {
        Text(name.take(1), color = MaterialTheme.colorScheme.onPrimary)
    }
}

@Composable
private fun SignIn(window: BernWindowContext, enji: App_EnjiState, draft: App_MainDraft) {
    EnjiChoice("signin.way", BernText.string("account.way"), App_SignInWay.entries, enji.signInWay, { it.name }, { it.bernLabel }) {
        BernEngine.enjiSetSignInWay(it, window)
    }
    when (enji.signInWay) {
        App_SignInWay.Code -> {
            // The code encodes the address that scans it; its picture is a plain placeholder.
            BernControl("signin.qr", "image", BernText.string("account.qr"), actions = BernControlActions(value = { enji.qr.url }))
            Box(Modifier.size(160.dp).background(Color.White, RoundedCornerShape(12.dp)).testTag("signin.qr"), contentAlignment = Alignment.Center) {
                Box(Modifier.size(120.dp).background(Color.Black))
            }
            Text(enji.login.bernLabel, modifier = Modifier.testTag("signin.state"))
            if (enji.login == App_Login.Scanned) Text(enji.scanner, modifier = Modifier.testTag("signin.scanner"))
            if (enji.login == App_Login.Expired) {
                EnjiButton("signin.refresh", BernText.string("account.refresh_code")) { BernEngine.enjiSignIn(window) }
            }
        }
        App_SignInWay.Phone -> {
            EnjiField("signin.phone", BernText.string("account.phone"), draft.phone) { draft.phone = it }
            EnjiSwitch("signin.by_password", BernText.string("account.by_password"), draft.byPassword) { draft.byPassword = it }
            if (draft.byPassword) {
                EnjiField("signin.password", BernText.string("account.password"), draft.password, secret = true) { draft.password = it }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        EnjiField("signin.sms_code", BernText.string("account.sms_code"), draft.smsCode) { draft.smsCode = it }
                    }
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
    if (enji.signInError.isNotEmpty()) {
        Text(enji.signInError, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("signin.error"))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (enji.signInWay != App_SignInWay.Code) {
            EnjiButton("signin.submit", BernText.string("account.sign_in"), enabled = !enji.signing) {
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
