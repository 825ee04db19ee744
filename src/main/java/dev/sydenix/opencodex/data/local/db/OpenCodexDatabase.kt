package dev.sydenix.opencodex.data.local.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ProjectFileEntity::class], version = 1, exportSchema = false)
abstract class OpenCodexDatabase : RoomDatabase() {

    abstract fun projectFileDao(): ProjectFileDao

    companion object {
        @Volatile
        private var INSTANCE: OpenCodexDatabase? = null

        fun getInstance(context: Context): OpenCodexDatabase {
            return INSTANCE ?: synchronized(this) {
                // A version change with no migration drops and rebuilds the tables, losing cached
                // rows. The application context keeps the singleton from holding an Activity.
                // A caller that waited on the lock takes the instance built meanwhile.
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    OpenCodexDatabase::class.java,
                    "opencodex_filesystem.db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
