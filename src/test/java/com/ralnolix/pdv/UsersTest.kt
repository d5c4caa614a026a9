/*
 * Covers user management as admin: each test waits for the two seeded users, then drives the add,
 * change-password and delete dialogs and checks rows through the user DAO. The values given to
 * submitDialog in the create test map to full name, username, password, confirmation and role, as
 * the saved rows show. A dialog stays open after a refused entry, so the next submitDialog answers
 * the same one. The last test checks that an operator is turned away from the screen.
 */
package com.ralnolix.pdv

import com.ralnolix.pdv.ui.dashboard.DashboardActivity
import com.ralnolix.pdv.ui.users.UsersActivity
import com.ralnolix.pdv.util.PasswordHasher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UsersTest : AppTest() {
    private fun open() = signIn("admin").let { start(UsersActivity::class.java) }.also {
        waitUntil { it.textOf(R.id.usersCountLabel) == "2 usuários" }
    }

    /**
     * Gives null for an unknown username, which the delete test relies on.
     */
    private fun user(username: String) = runBlocking { db.userDao().findByUsername(username) }

    @Test
    fun listShowsAllUsers() {
        val list = screenText(open().list(R.id.usersRecycler))
        // The signed-in admin's row is tagged "(você)".
        assertTrue(list, list.contains("Administrador (você)\nadmin • ADMIN") && list.contains("Operador\noperador • OPERADOR"))
    }

    @Test
    fun createChecksEntryAndSavesUser() {
        val screen = open()
        screen.click(R.id.addUserButton)
        // Three-character passwords are refused first; the dialog stays open for the next attempt.
        submitDialog("", "caixa", "abc", "abc")
        waitForText(screen, "Preencha usuário e senha com ao menos 4 caracteres")
        submitDialog("", "caixa", "abcd", "abce")
        waitForText(screen, "As senhas não conferem")
        // The username "operador" is already taken.
        submitDialog("", "operador", "abcd", "abcd")
        waitForText(screen, "Usuário já existe")
        // An empty full name falls back to the username and an empty role gives OPERADOR; only
        // this valid entry closes the dialog.
        val dialog = submitDialog("", "caixa", "abcd", "abcd", "")
        waitUntil { screen.textOf(R.id.usersCountLabel) == "3 usuários" }
        assertTrue(!dialog.isShowing)
        assertEquals(listOf("caixa", PasswordHasher.hash("abcd"), "OPERADOR"), user("caixa")!!.let { listOf(it.fullName, it.passwordHash, it.role) })

        screen.click(R.id.addUserButton)
        // The role typed as "admin" is stored as ADMIN.
        submitDialog("Gerente Geral", "gerente", "abcd", "abcd", "admin")
        waitUntil { user("gerente") != null }
        assertEquals(listOf("Gerente Geral", "ADMIN"), user("gerente")!!.let { listOf(it.fullName, it.role) })
    }

    @Test
    fun changeUserPasswordFromList() {
        val screen = open()
        // Row 1 is the operador account.
        screen.clickItem(R.id.usersRecycler, 1, R.id.changePasswordButton)
        submitDialog("123", "123")
        waitForText(screen, "Senha deve ter ao menos 4 caracteres")
        submitDialog("4321", "4322")
        waitForText(screen, "As senhas não conferem")
        submitDialog("4321", "4321")
        waitForText(screen, "Senha alterada")
        // login gets both the plain and the hashed password; a non-null result shows the new hash
        // was stored.
        assertNotNull(runBlocking { db.userDao().login("operador", "4321", PasswordHasher.hash("4321")) })
    }

    @Test
    fun deleteConfirmsAndRefusesOwnUser() {
        val screen = open()
        // Row 0 is the signed-in admin: deleting it is refused without a confirmation dialog.
        screen.clickItem(R.id.usersRecycler, 0, R.id.deleteButton)
        waitForText(screen, "Você não pode excluir seu próprio usuário")
        assertNotNull(user("admin"))

        screen.clickItem(R.id.usersRecycler, 1, R.id.deleteButton)
        submitDialog()
        // The label keeps the plural form even for one user.
        waitUntil { screen.textOf(R.id.usersCountLabel) == "1 usuários" }
        assertNull(user("operador"))
    }

    @Test
    fun onlyAdminsOpenUsers() {
        signIn("operador")
        val dashboard = start(DashboardActivity::class.java)
        dashboard.click(R.id.usersButton)
        waitForText(dashboard, "Somente administrador pode gerenciar usuários")
        // No activity is started after the refusal.
        assertNull(shadowOf(dashboard).nextStartedActivity)
        // Started directly as operador, UsersActivity finishes at once.
        assertTrue(start(UsersActivity::class.java).isFinishing)
    }
}
