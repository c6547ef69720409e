/*
 * Keeps all notes as one newline-joined string under a single key in a Preferences file named
 * notes, and splits that string back into a list on each read. Koin takes the store from the
 * application context.
 */
package com.solmera.starter.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.solmera.starter.domain.NoteRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * The delegate keeps one DataStore per process for this file name.
 */
private val Context.noteStore: DataStore<Preferences> by preferencesDataStore(name = "notes")
private val NOTES = stringPreferencesKey("notes")

/** Keeps notes in a Preferences DataStore, one note per line. */
class DataStoreNoteRepository(private val store: DataStore<Preferences>) : NoteRepository {
    override val notes: Flow<List<String>> =
        store.data.map { preferences -> preferences[NOTES]?.lines().orEmpty() }

    override suspend fun add(note: String) {
        // edit reads and writes in one step: with a stored, adding b stores a, a newline, then b,
        // and the first note is stored bare so no empty first line appears.
        store.edit { preferences ->
            preferences[NOTES] = preferences[NOTES]?.let { "$it\n$note" } ?: note
        }
    }
}

/** Provides the DataStore-backed [NoteRepository]. */
val starterDataModule = module {
    single<NoteRepository> { DataStoreNoteRepository(androidContext().noteStore) }
}
