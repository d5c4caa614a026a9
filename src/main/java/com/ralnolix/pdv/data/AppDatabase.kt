package com.ralnolix.pdv.data

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.ralnolix.pdv.data.dao.ProductDao
import com.ralnolix.pdv.data.dao.SaleDao
import com.ralnolix.pdv.data.dao.UserDao
import java.io.IOException

abstract class AppDatabase : RoomDatabase() {
    abstract fun productDao(): ProductDao
    abstract fun saleDao(): SaleDao
    abstract fun userDao(): UserDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once built, and the second
         * check inside stops two threads from building separate instances.
         */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "mercadata.db")
                .fallbackToDestructiveMigration()
                .build()
                .also { instance = it }
        }

        @Throws(IOException::class)
        fun closeInstance() {
            // Closing and nulling under the same lock means a later get() builds a fresh database.
            synchronized(this) {
                instance?.close()
                instance = null
            }
        }
    }
}
