package com.solmera.starter.data

import com.solmera.starter.domain.NoteRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.koin.dsl.module

/** Keeps notes in memory for as long as the process lives. */
class InMemoryNoteRepository : NoteRepository {
    private val stored = MutableStateFlow(emptyList<String>())

    override val notes: StateFlow<List<String>> = stored

    override suspend fun add(note: String) {
        stored.update { it + note }
    }
}

/** Provides the in-memory [NoteRepository]. */
val starterDataModule = module {
    single<NoteRepository> { InMemoryNoteRepository() }
}
