/*
 * Checks the first launch. The package's launch intent must name LoginActivity, which is then
 * built with that intent. Once the three seeded products exist, the screen must show the seven-day
 * trial, and the database must hold users admin and operador, both with the hash of "1234", and
 * the products in seed order.
 */
package com.ralnolix.pdv

import com.ralnolix.pdv.ui.auth.LoginActivity
import com.ralnolix.pdv.util.PasswordHasher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

// Also the README's start command: opens the launcher activity and prints what the first screen shows.
class StartTest : AppTest() {
    @Test
    fun launcherOpensLoginWithTrialAndSeedData() {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        // Polled until the count reaches 3, since the seed may not be complete when setup()
        // returns.
        waitUntil { runBlocking { db.productDao().count() } == 3 }

        val screen = screenText(activity)
        println("== ${activity.title} ==\n$screen")
        assertTrue(screen.contains("Teste grátis • 7 dia(s) restantes"))
        val users = runBlocking { db.userDao().getAll() }
        assertEquals(listOf("admin", "operador"), users.map { it.username })
        // Both seeded users share one password hash.
        assertTrue(users.all { it.passwordHash == PasswordHasher.hash("1234") })
        assertEquals(listOf("Arroz 5kg", "Feijão 1kg", "Leite Integral"), runBlocking { db.productDao().getAll() }.map { it.name })
    }
}
