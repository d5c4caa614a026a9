/*
 * Checks licence status, activation, validation and the purchase page against a LicenseServerStub
 * started on a free local port for each test. Every test first writes that server's address into
 * the licence preferences. It then drives the login or licence screens, or LicenseManager
 * directly, and checks both what the screen shows and what LicenseStorage holds. The server
 * refuses the codes used here, so activation and validation end as revoked; port 1 is used where
 * no server should answer.
 */
package com.ralnolix.pdv

import android.app.Activity
import android.content.Intent
import com.ralnolix.pdv.licensing.LicenseManager
import com.ralnolix.pdv.licensing.LicenseStorage
import com.ralnolix.pdv.ui.auth.LoginActivity
import com.ralnolix.pdv.ui.dashboard.DashboardActivity
import com.ralnolix.pdv.ui.licensing.LicenseManagementActivity
import kotlinx.coroutines.runBlocking
import licenseserver.LicenseServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class LicenseTest : AppTest() {
    /**
     * Port 0 lets the system pick a free port, and serverUrl is built from the port actually
     * bound.
     */
    private val server = LicenseServerStub.start(0)
    private val serverUrl = "http://127.0.0.1:${server.address.port}/"
    private val store get() = LicenseStorage(context)

    private fun pointAt(url: String) = context.getSharedPreferences("license_store", 0).edit().putString("server_base_url", url).commit()

    @Before
    fun pointAtStandIn() {
        pointAt(serverUrl)
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * The page address is serverUrl, then comprar-licenca.html, then the percent-encoded client
     * name; for example, "Loja Azul" becomes "Loja%20Azul".
     */
    private fun assertPurchasePage(activity: Activity, clientName: String) {
        val intent = nextStarted(activity)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(serverUrl + "comprar-licenca.html?clientName=" + clientName, intent.dataString)
    }

    /**
     * A refusal is stored as REVOKED, with the message "Licença inválida" and an expiry of 0.
     */
    private fun assertRefused(activity: Activity) {
        waitForText(activity, "Licença revogada")
        assertTrue(screenText(activity).contains("Licença inválida"))
        assertEquals(LicenseStorage.STATUS_REVOKED, store.status)
        assertEquals("Licença inválida", store.lastMessage)
        assertEquals(0L, store.expiresAt)
    }

    @Test
    fun freshInstallShowsTrialStatusAndDetails() {
        signIn("admin")
        waitForText(start(DashboardActivity::class.java), "Teste grátis • 7 dia(s) restantes")
        val screen = screenText(start(LicenseManagementActivity::class.java))
        assertTrue(screen.contains("Teste grátis • 7 dia(s) restantes"))
        listOf("Cliente: Cliente", "Código: TRIAL-MERCADATA", "Status: TRIAL", "Validade: ", "Servidor: $serverUrl",
            "Compra: ${serverUrl}comprar-licenca.html?clientName=Cliente").forEach { assertTrue(it, screen.contains(it)) }
    }

    @Test
    fun activateFromLoginOpensPurchasePageThenIsRefused() {
        val login = start(LoginActivity::class.java)
        login.type(R.id.clientNameInput, "Loja Azul")
        login.click(R.id.activateButton)
        assertPurchasePage(login, "Loja%20Azul")
        waitForText(login, "Abrindo página para compra da licença")

        login.type(R.id.licenseCodeInput, "ABC-123")
        login.click(R.id.activateButton)
        assertRefused(login)
    }

    @Test
    fun activateFromLicenceScreenOpensPurchasePageThenIsRefused() {
        val screen = start(LicenseManagementActivity::class.java)
        // Empties the code field so that activate opens the purchase page rather than calling the
        // server.
        screen.type(R.id.codeInput, "")
        screen.click(R.id.activateButton)
        assertPurchasePage(screen, "Cliente")
        waitForText(screen, "Abrindo página de compra da licença")

        screen.type(R.id.codeInput, "ABC-123")
        screen.click(R.id.activateButton)
        assertRefused(screen)
    }

    @Test
    fun validateNowAsksServerAndRendersResult() {
        val screen = start(LicenseManagementActivity::class.java)
        screen.click(R.id.validateButton)
        assertRefused(screen)
        assertTrue(screenText(screen).contains("Status: REVOKED\n"))
    }

    @Test
    fun buyOpensPurchasePageWithTypedName() {
        val screen = start(LicenseManagementActivity::class.java)
        screen.type(R.id.clientNameInput, "Mercado São João")
        screen.click(R.id.buyButton)
        // Spaces become %20 and each non-ASCII letter becomes its UTF-8 bytes, so ã is %C3%A3.
        assertPurchasePage(screen, "Mercado%20S%C3%A3o%20Jo%C3%A3o")
    }

    @Test
    fun expiredTrialReadsExpiredWhileValidTrialSurvivesUnreachableServer() {
        // Nothing listens on port 1, so validation cannot reach the server; a trial still in date
        // is kept and reported as validated.
        pointAt("http://127.0.0.1:1/")
        val screen = start(LicenseManagementActivity::class.java)
        screen.click(R.id.validateButton)
        waitForText(screen, "Licença validada")
        assertTrue(screenText(screen).contains("Teste grátis • 7 dia(s) restantes"))

        // Moving the stored expiry one second into the past makes the next validation mark the
        // licence EXPIRED.
        context.getSharedPreferences("license_store", 0).edit().putLong("expires_at", System.currentTimeMillis() - 1000).commit()
        screen.click(R.id.validateButton)
        waitUntil { screenText(screen).contains("Licença expirada\n") }
        assertEquals(LicenseStorage.STATUS_EXPIRED, store.status)
    }

    @Test
    fun unreachableServerKeepsStoredStateAndReportsFailure() {
        pointAt("http://127.0.0.1:1/")
        val manager = LicenseManager(context, store)
        val result = runBlocking { manager.activateOnline("ABC-123", "Loja") }
        // Both flags are false when the server cannot be reached.
        assertFalse(result.success || result.serverReachable)
        assertEquals(LicenseStorage.STATUS_TRIAL, store.status)
        assertEquals(result.message, store.lastMessage)
        // The trial stays in place: status TRIAL, still activated, with the failure message saved.
        assertTrue(store.isActivated)
    }
}
