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

    fun createLocalBackupFile(context: Context): File {
        // Must run before copying so no open connection writes to the file mid-copy.
        checkpointAndClose(context)
        val source = context.getDatabasePath(DB_NAME)
        val backupFile = File(context.getExternalFilesDir(null), BACKUP_NAME)
        // With no database file the returned backup may be absent or a stale copy from an earlier
        // call.
        if (source.exists()) {
            source.copyTo(backupFile, overwrite = true)
        }
        return backupFile
    }

    fun backupDatabaseToUri(context: Context, uri: Uri): Boolean {
        return try {
            checkpointAndClose(context)
            val source = context.getDatabasePath(DB_NAME)
            // Mode "wt" truncates the destination so a shorter database leaves no old trailing
            // bytes.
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
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(target).use { output ->
                    input.copyTo(output)
                }
            } ?: throw IllegalStateException("Não foi possível abrir origem")
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun restoreFromLocalBackup(context: Context): Boolean {
        return try {
            checkpointAndClose(context)
            val backup = File(context.getExternalFilesDir(null), BACKUP_NAME)
            // Returns false without touching the current database when no local backup exists.
            if (!backup.exists()) return false
            val target = context.getDatabasePath(DB_NAME)
            target.parentFile?.mkdirs()
            backup.copyTo(target, overwrite = true)
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun checkpointAndClose(context: Context) {
        // Fecha a instância singleton antes de copiar/restaurar o arquivo.
        // Isso evita manter conexão em aberto durante operação de arquivo.
        runCatching {
            AppDatabase.closeInstance()
        }

        // The -wal and -shm side files are deleted, not merged; after close the database should
        // already hold their content, and removing them keeps stale journals from being applied
        // over a restored file.
        val wal = File(context.getDatabasePath(DB_NAME).parentFile, "$DB_NAME-wal")
        val shm = File(context.getDatabasePath(DB_NAME).parentFile, "$DB_NAME-shm")
        if (wal.exists()) wal.delete()
        if (shm.exists()) shm.delete()
    }
}
