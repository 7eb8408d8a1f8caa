/*
 * Drives each way of signing in through the UI against the music service, waiting on the engine's
 * login state instead of fixed delays. The @Before step first reaches a signed-out state by
 * whatever route the current state needs, then opens the sign-in screen, so every test starts from
 * there. The QR test plays the phone's part itself with plain HTTP calls to the service. Every
 * successful path ends in signedInAs, which checks the nickname and that the avatar picture has
 * loaded.
 */
package com.jalralix.enji

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.bern.runtime.BernCore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.net.URL

@RunWith(AndroidJUnit4::class)
class AccountTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun signedOutOnSettings() {
        // Reading the lazy property starts the service and sets the enji.service property before
        // anything signs in.
        service.address
        compose.click("page.settings")
        // Any state other than In or Out (a code waiting or scanned) is left through the sign-in
        // screen's cancel.
        when (BernEngine.enji.login) {
            App_Login.In -> compose.click("account.sign_out")
            App_Login.Out -> {}
            else -> compose.click("signin.cancel")
        }
        // Sign-out settles after the click returns, so the sign-in button is pressed only once the
        // engine reports Out.
        compose.waitFor { BernEngine.enji.login == App_Login.Out }
        compose.click("account.sign_in")
    }

    private fun signedInAs(nickname: String) {
        compose.waitFor { BernEngine.enji.login == App_Login.In }
        compose.onNodeWithTag("account.nickname").assertTextEquals(nickname)
        compose.showsPicture("account.avatar", BernEngine.enji.avatar.url, nickname)
    }

    @Test
    fun qrCodeIsScannedThenConfirmed() {
        compose.click("signin.way.Code")
        compose.waitFor { BernEngine.enji.login == App_Login.Waiting }
        val code = BernEngine.enji.qr.url
        // Fetching the code's address with account=2 appended acts as the scan; the assertions
        // below expect that account to be Tomo.
        URL("$code&account=2").readText()
        compose.waitFor { BernEngine.enji.login == App_Login.Scanned }
        compose.onNodeWithTag("signin.scanner").assertTextEquals("Tomo")
        // The same address with /scan replaced by /confirm confirms that code.
        URL(code.replace("/scan", "/confirm")).readText()
        signedInAs("Tomo")
    }

    @Test
    fun phoneAndSmsCode() {
        compose.click("signin.way.Phone")
        compose.switch("signin.by_password", false)
        compose.type("signin.phone", "13800000001")
        compose.click("signin.send_code")
        // smsWait above zero shows a code was sent, and the non-empty log gives the message to
        // read it from.
        compose.waitFor { BernEngine.enji.smsWait > 0 && service.log.isNotEmpty() }
        // The code is taken as the last four characters of the service's newest log entry.
        compose.type("signin.sms_code", service.log.last().takeLast(4))
        compose.click("signin.submit")
        signedInAs("Mira")
    }

    @Test
    fun phoneAndPassword() {
        compose.click("signin.way.Phone")
        compose.switch("signin.by_password", true)
        compose.type("signin.phone", "13800000001")
        compose.type("signin.password", "mira-pass")
        compose.click("signin.submit")
        signedInAs("Mira")
        // A restarted engine picks the account up from the app's files.
        val restarted = EnjiEngine()
        // The second engine runs on the core the activity rule already started.
        restarted.start(BernCore.running!!)
        compose.waitFor { restarted.enji.login == App_Login.In }
        assertEquals("Mira", restarted.enji.nickname)
    }

    @Test
    fun emailAndWrongThenRightPassword() {
        compose.click("signin.way.Email")
        compose.type("signin.email", "tomo@enji.test")
        compose.type("signin.password", "not-it")
        compose.click("signin.submit")
        compose.waitFor { BernEngine.enji.signInError.isNotEmpty() }
        compose.onNodeWithTag("signin.error").assertTextEquals("wrong password")
        compose.type("signin.password", "tomo-pass")
        compose.click("signin.submit")
        signedInAs("Tomo")
        compose.click("account.sign_out")
        compose.waitFor { BernEngine.enji.login == App_Login.Out }
        // Sign-out also clears the nickname to the empty string.
        assertEquals("", BernEngine.enji.nickname)
    }

    @Test
    fun anEmptyPhoneIsRefused() {
        compose.click("signin.way.Phone")
        compose.switch("signin.by_password", false)
        compose.type("signin.phone", "")
        compose.click("signin.send_code")
        compose.waitFor { BernEngine.enji.signInError.isNotEmpty() }
        // The service's message ends with the phone number, here empty, which leaves the trailing
        // space.
        compose.onNodeWithTag("signin.error").assertTextEquals("no account has the phone ")
        // No countdown starts when the phone is refused.
        assertEquals(0L, BernEngine.enji.smsWait)
    }
}
