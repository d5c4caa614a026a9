/*
 * Room database holding products, sales and users, exposed as one process-wide instance; get
 * builds it lazily, and closeInstance closes it so the next get opens a fresh one.
 */
package com.ralnolix.pdv.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.ralnolix.pdv.data.dao.ProductDao
import com.ralnolix.pdv.data.dao.SaleDao
import com.ralnolix.pdv.data.dao.UserDao
import com.ralnolix.pdv.data.model.Product
import com.ralnolix.pdv.data.model.Sale
import com.ralnolix.pdv.data.model.User
import java.io.IOException

@Database(entities = [Product::class, Sale::class, User::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun productDao(): ProductDao
    abstract fun saleDao(): SaleDao
    abstract fun userDao(): UserDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * The volatile read skips the lock once the instance is built, and the second check inside
         * synchronized stops two threads from building separate instances.
         */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "mercadata.db")
                .fallbackToDestructiveMigration()
                .build()
                .also { instance = it }
        }

        @Throws(IOException::class)
        fun closeInstance() {
            synchronized(this) {
                instance?.close()
                instance = null
            }
        }
    }
}
