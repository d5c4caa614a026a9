/*
 * Copies the app's SQLite database file out to a backup and back again. The backup is either a
 * fixed file in the app's external files folder or a Uri opened through the content resolver.
 * Every operation first calls checkpointAndClose, so the database singleton is closed and its side
 * files are gone before any bytes move. Restores first write a ".restore" file next to the
 * database and pass it to replaceDatabase, which moves it into place by rename. The Uri and
 * restore methods catch every Throwable and return only true or false.
 */
package com.ralnolix.pdv.services

import android.content.Context
import android.net.Uri
import com.ralnolix.pdv.data.AppDatabase
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object CloudBackupManager {

    private const val DB_NAME = "mercadata.db"
    private const val BACKUP_NAME = "mercadata_backup.db"

    /**
     * Returns the backup path even when no database file exists. In that case nothing is written,
     * and any older backup stays as it was.
     */
    fun createLocalBackupFile(context: Context): File {
        checkpointAndClose(context)
        val source = context.getDatabasePath(DB_NAME)
        val backupFile = File(context.getExternalFilesDir(null), BACKUP_NAME)
        if (source.exists()) {
            source.copyTo(backupFile, overwrite = true)
        }
        return backupFile
    }

    fun backupDatabaseToUri(context: Context, uri: Uri): Boolean {
        return try {
            checkpointAndClose(context)
            val source = context.getDatabasePath(DB_NAME)
            // Mode "wt" truncates the destination, so a smaller database leaves no bytes of a
            // longer earlier backup behind it.
            context.contentResolver.openOutputStream(uri, "wt")?.use { output ->
                FileInputStream(source).use { input ->
                    input.copyTo(output)
                }
            } ?: throw IllegalStateException("Não foi possível abrir destino")
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun restoreDatabaseFromUri(context: Context, uri: Uri): Boolean {
        return try {
            checkpointAndClose(context)
            val target = context.getDatabasePath(DB_NAME)
            target.parentFile?.mkdirs()
            // The incoming data goes to a separate file first, so the live path changes only
            // inside replaceDatabase.
            val copy = File(target.parentFile, "$DB_NAME.restore")
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(copy).use { output ->
                    input.copyTo(output)
                }
            } ?: throw IllegalStateException("Não foi possível abrir origem")
            replaceDatabase(copy, target)
        } catch (_: Throwable) {
            false
        }
    }

    fun restoreFromLocalBackup(context: Context): Boolean {
        return try {
            checkpointAndClose(context)
            val backup = File(context.getExternalFilesDir(null), BACKUP_NAME)
            // Returns false when no backup exists, even though checkpointAndClose has already
            // closed the database.
            if (!backup.exists()) return false
            val target = context.getDatabasePath(DB_NAME)
            target.parentFile?.mkdirs()
            // The backup is copied rather than moved, so the same backup can be restored again.
            replaceDatabase(backup.copyTo(File(target.parentFile, "$DB_NAME.restore"), overwrite = true), target)
        } catch (_: Throwable) {
            false
        }
    }

    // The copy takes the live file's place only once it is whole and starts with SQLite's header,
    // so a failed read or a file of another kind leaves the current database as it was.
    private fun replaceDatabase(copy: File, target: File): Boolean {
        val header = copy.inputStream().use { input -> ByteArray(16).also { input.read(it) } }
        if (!header.contentEquals("SQLite format 3\u0000".toByteArray()) || !copy.renameTo(target)) {
            copy.delete()
            return false
        }
        return true
    }

    private fun checkpointAndClose(context: Context) {
        // Fecha a instância singleton antes de copiar/restaurar o arquivo.
        // Isso evita manter conexão em aberto durante operação de arquivo.
        runCatching {
            AppDatabase.closeInstance()
        }

        // The -wal and -shm side files belong to the database that was just closed. They are
        // deleted so they are not opened together with a copied or replaced main file.
        val wal = File(context.getDatabasePath(DB_NAME).parentFile, "$DB_NAME-wal")
        val shm = File(context.getDatabasePath(DB_NAME).parentFile, "$DB_NAME-shm")
        if (wal.exists()) wal.delete()
        if (shm.exists()) shm.delete()
    }
}
