/*
 * Drives the dashboard's backup and restore as the admin, then checks the status text and either
 * the bytes written or the product count after a restore. Option 0 of each chooser dialog works on
 * a file in the app's external files folder. Option 1 goes through a document chosen in the system
 * picker, which the test answers with a content URI backed by an in-memory stream. A restore is
 * judged by adding a fourth product after a backup and checking that the count returns to the
 * seeded three.
 */
package com.ralnolix.pdv

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import com.ralnolix.pdv.data.model.Product
import com.ralnolix.pdv.ui.dashboard.DashboardActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BackupTest : AppTest() {
    private val backupFile get() = File(context.getExternalFilesDir(null), "mercadata_backup.db")

    /**
     * Waits for the products figure to read 3, the seeded products, so the dashboard has loaded
     * before any button is used.
     */
    private fun open(active: Boolean = false): DashboardActivity {
        signIn("admin")
        if (active) activeLicence()
        return start(DashboardActivity::class.java).also { dashboard -> waitUntil { dashboard.textOf(R.id.productsValue) == "3" } }
    }

    /**
     * option is the row index in the dialog's list. Idling first lets the dialog appear, then lets
     * the chosen action finish.
     */
    private fun choose(dashboard: Activity, button: Int, option: Int) {
        dashboard.click(button)
        idle()
        latestDialog().listView.performItemClick(null, option, 0)
        idle()
    }

    private fun addProduct() = runBlocking { db.productDao().insert(Product(name = "Depois", barcode = "999", price = 1.0, stock = 1)) }

    /**
     * Counts every product row, inactive ones too.
     */
    private fun productCount() = runBlocking { db.productDao().count() }

    @Test
    fun localBackupWritesDatabaseFile() {
        val dashboard = open()
        choose(dashboard, R.id.backupButton, 0)
        assertEquals("Backup local gerado: mercadata_backup.db", dashboard.textOf(R.id.backupStatus))
        // The backup must be a byte-for-byte copy of the live database file.
        assertTrue(backupFile.readBytes().contentEquals(context.getDatabasePath("mercadata.db").readBytes()))
    }

    @Test
    fun backupToChosenDocument() {
        val dashboard = open()
        choose(dashboard, R.id.backupButton, 1)
        val request = shadowOf(dashboard).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        val target = Uri.parse("content://docs/backup.db")
        val saved = ByteArrayOutputStream()
        shadowOf(context.contentResolver).registerOutputStream(target, saved)
        // Hands back the chosen target as if the user had picked it in the system picker.
        shadowOf(dashboard).receiveResult(request, Activity.RESULT_OK, Intent().setData(target))
        assertEquals("Backup enviado para Google Drive", dashboard.textOf(R.id.backupStatus))
        assertTrue(saved.toByteArray().contentEquals(context.getDatabasePath("mercadata.db").readBytes()))
    }

    @Test
    fun restoreNeedsActiveLicence() {
        val dashboard = open()
        val restore = dashboard.findViewById<Button>(R.id.restoreButton)
        assertFalse(restore.isEnabled)
        assertEquals("Restaurar backup (licença ativa)", restore.text.toString())
        // performClick runs the listener even on a disabled button, so the message comes from the
        // screen's own licence check.
        restore.performClick()
        waitForText(dashboard, "Restauração de backup disponível apenas com licença ativa")
    }

    @Test
    fun restoreFromLocalBackup() {
        val dashboard = open(active = true)
        choose(dashboard, R.id.restoreButton, 0)
        assertEquals("Nenhum backup local encontrado", dashboard.textOf(R.id.backupStatus))

        // Backs up the 3 seeded products and then adds one, making 4, so a successful restore
        // shows as the count dropping back to 3.
        choose(dashboard, R.id.backupButton, 0)
        addProduct()
        choose(dashboard, R.id.restoreButton, 0)
        assertEquals("Backup local restaurado com sucesso", dashboard.textOf(R.id.backupStatus))
        assertEquals(3, productCount())
    }

    @Test
    fun restoreFromChosenDocument() {
        val dashboard = open(active = true)
        choose(dashboard, R.id.backupButton, 0)
        addProduct()
        fun restore(content: InputStream) {
            choose(dashboard, R.id.restoreButton, 1)
            val request = shadowOf(dashboard).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
            val source = Uri.parse("content://docs/backup.db")
            shadowOf(context.contentResolver).registerInputStream(source, content)
            shadowOf(dashboard).receiveResult(request, Activity.RESULT_OK, Intent().setData(source))
        }
        // A file that is not a database is refused and the current data stays.
        restore("não é um banco de dados".byteInputStream())
        assertEquals("Falha ao restaurar backup", dashboard.textOf(R.id.backupStatus))
        assertEquals(4, productCount())
        restore(backupFile.inputStream())
        assertEquals(3, productCount())
    }
}
