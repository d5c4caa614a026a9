/*
 * Drives sign-in from LoginActivity through to the dashboard and checks the role-based dashboard,
 * refusals for a wrong password or an expired licence, and automatic sign-in from a saved session.
 * It also covers logout, changing one's own password, picking a client logo, and the
 * SessionManager and PermissionManager role rules. Robolectric records started activities instead
 * of launching them, so logIn takes the intent the login screen started and builds the dashboard
 * from it. The accounts come from the seeding that runs when the login screen opens: two users,
 * each with password 1234.
 */
package com.ralnolix.pdv

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.ralnolix.pdv.auth.PermissionManager
import com.ralnolix.pdv.auth.SessionManager
import com.ralnolix.pdv.branding.BrandingStorage
import com.ralnolix.pdv.ui.auth.LoginActivity
import com.ralnolix.pdv.ui.dashboard.DashboardActivity
import com.ralnolix.pdv.util.PasswordHasher
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {
    /**
     * The login screen seeds its users in the background; a count of two means that admin and
     * operador exist.
     */
    private fun openLogin(): LoginActivity = start(LoginActivity::class.java).also {
        waitUntil { runBlocking { db.userDao().count() } == 2 }
    }

    private fun tryLogin(activity: LoginActivity, username: String, password: String) {
        activity.type(R.id.usernameInput, username)
        activity.type(R.id.passwordInput, password)
        activity.click(R.id.loginButton)
    }

    private fun logIn(username: String, password: String = "1234"): DashboardActivity {
        val login = openLogin()
        tryLogin(login, username, password)
        val intent = nextStarted(login)
        // A successful login finishes the login screen after starting the next one.
        assertTrue(login.isFinishing)
        return start(DashboardActivity::class.java, intent)
    }

    @Test
    fun loginOpensDashboardByRole() {
        val admin = logIn("admin")
        assertEquals("Usuário: admin • Perfil: ADMIN", admin.textOf(R.id.userLabel))
        assertEquals(View.VISIBLE, admin.findViewById<View>(R.id.adminBadge).visibility)
        assertEquals(View.VISIBLE, admin.findViewById<View>(R.id.usersButton).visibility)

        // Without clearing, the saved admin session would sign in again automatically.
        SessionManager(context).clear()
        val operador = logIn("operador")
        assertEquals("Usuário: operador • Perfil: OPERADOR", operador.textOf(R.id.userLabel))
        assertEquals(View.GONE, operador.findViewById<View>(R.id.adminBadge).visibility)
        assertEquals(View.GONE, operador.findViewById<View>(R.id.usersButton).visibility)
    }

    @Test
    fun loginRefusesWrongPasswordAndExpiredLicence() {
        val login = openLogin()
        tryLogin(login, "admin", "errada")
        waitForText(login, "Usuário ou senha inválidos")
        assertFalse(login.isFinishing)
        assertFalse(SessionManager(context).isLogged())

        // Sets the trial to have expired one second ago, so the right password must now be refused
        // too.
        context.getSharedPreferences("license_store", 0).edit().putLong("expires_at", System.currentTimeMillis() - 1000).commit()
        tryLogin(login, "admin", "1234")
        waitForText(login, "Licença expirada. Ative uma licença válida para entrar.")
        // No activity is started, the dashboard included.
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun savedSessionWithValidTrialLogsInAutomatically() {
        // The saved session exists before the login screen starts, and the trial is fresh.
        signIn("admin")
        val login = start(LoginActivity::class.java)
        assertEquals(DashboardActivity::class.java.name, nextStarted(login).component!!.className)
    }

    @Test
    fun logoutClearsSessionAndReturnsToLogin() {
        val dashboard = logIn("admin")
        dashboard.click(R.id.logoutButton)
        assertFalse(SessionManager(context).isLogged())
        assertEquals(LoginActivity::class.java.name, nextStarted(dashboard).component!!.className)
        assertTrue(dashboard.isFinishing)
    }

    @Test
    fun changeMyPasswordChecksAndSavesHash() {
        val dashboard = logIn("operador")
        dashboard.click(R.id.changeMyPasswordButton)
        // Inputs are filled in order, new password and then confirmation; three characters are too
        // short.
        submitDialog("abc", "abc")
        waitForText(dashboard, "Use uma senha com pelo menos 4 caracteres")
        val dialog = submitDialog("abcd", "abce")
        waitForText(dashboard, "As senhas não conferem")
        // An invalid entry keeps the dialog open for another try.
        assertTrue(dialog.isShowing)

        submitDialog("nova1", "nova1")
        waitUntil { !dialog.isShowing }
        val user = runBlocking { db.userDao().findByUsername("operador")!! }
        // Only the hash is stored, and the old password no longer signs in with either its raw or
        // its hashed form.
        assertEquals(PasswordHasher.hash("nova1"), user.passwordHash)
        assertNotNull(runBlocking { db.userDao().login("operador", "nova1", PasswordHasher.hash("nova1")) })
        assertNull(runBlocking { db.userDao().login("operador", "1234", PasswordHasher.hash("1234")) })
    }

    @Test
    fun pickedLogoIsCopiedAndShown() {
        val login = openLogin()
        login.click(R.id.pickLogoButton)
        val request = shadowOf(login).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)

        // A real 4×4 PNG, so that the stored file can be decoded and shown.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val picked = Uri.parse("content://fotos/logo.png")
        shadowOf(context.contentResolver).registerInputStream(picked, ByteArrayInputStream(png))
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))

        val stored = File(context.filesDir, "client_logo.jpg")
        // The file name ends in .jpg, but it holds the picked bytes unchanged, not re-encoded.
        assertTrue(stored.readBytes().contentEquals(png))
        // The saved logo is a file URI, which is the form ImageView.loadLocalUri decodes.
        assertEquals(Uri.fromFile(stored).toString(), BrandingStorage(context).logoUri)
        assertNotNull(login.findViewById<ImageView>(R.id.clientLogo).drawable)
        signIn("admin")
        // The dashboard shows the same stored logo.
        assertNotNull(start(DashboardActivity::class.java).findViewById<ImageView>(R.id.topLogo).drawable)
    }

    @Test
    fun sessionAndPermissionRules() {
        val session = SessionManager(context)
        assertFalse(session.isLogged())
        // Role checks are case-sensitive: only "ADMIN" is admin, "admin" is not, and every can*
        // permission follows the admin check for these roles.
        for ((role, admin) in listOf("ADMIN" to true, "OPERADOR" to false, "admin" to false)) {
            // Saving any role counts as logged in, even with id 0.
            session.save(0L, "u", role)
            assertTrue(session.isLogged())
            assertEquals(admin, session.isAdmin())
            assertEquals(admin, PermissionManager.isAdmin(role))
            assertEquals(admin, PermissionManager.canManageProducts(role) && PermissionManager.canManageUsers(role) &&
                PermissionManager.canAdjustStock(role) && PermissionManager.canChangePrice(role) && PermissionManager.canDeleteProduct(role))
        }
        session.clear()
        assertFalse(session.isLogged())
    }
}
