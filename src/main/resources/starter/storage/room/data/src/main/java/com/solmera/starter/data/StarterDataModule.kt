/*
 * Stores notes as rows of a Room table with generated ids and exposes their text in insertion
 * order as a flow. Koin builds one database file named notes.db and hands its DAO to the
 * repository.
 */
package com.solmera.starter.data

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import com.solmera.starter.domain.NoteRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/** One stored note. */
@Entity(tableName = "notes")
data class NoteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val text: String,
)

/** Reads and writes notes. */
@Dao
interface NoteDao {
    /**
     * Ordering by the generated id gives insertion order, and Room emits the list again whenever
     * the table changes.
     */
    @Query("SELECT * FROM notes ORDER BY id")
    fun observeAll(): Flow<List<NoteEntity>>

    @Insert
    suspend fun insert(note: NoteEntity)
}

/** Room database holding the notes table. */
@Database(entities = [NoteEntity::class], version = 1)
abstract class NoteDatabase : RoomDatabase() {
    abstract fun noteDao(): NoteDao
}

/** Keeps notes in a Room database. */
class RoomNoteRepository(private val dao: NoteDao) : NoteRepository {
    override val notes: Flow<List<String>> = dao.observeAll().map { entities -> entities.map(NoteEntity::text) }

    override suspend fun add(note: String) {
        // Because id defaults to 0, which Room treats as unset for an autoGenerate key, each
        // insert gets a new id.
        dao.insert(NoteEntity(text = note))
    }
}

/** Provides the Room-backed [NoteRepository]. */
val starterDataModule = module {
    single { Room.databaseBuilder(androidContext(), NoteDatabase::class.java, "notes.db").build() }
    single<NoteRepository> { RoomNoteRepository(get<NoteDatabase>().noteDao()) }
}
