package com.solmera.starter.domain

import kotlinx.coroutines.flow.Flow

/** Stores the demo's notes; the data module decides where. */
interface NoteRepository {
    val notes: Flow<List<String>>

    suspend fun add(note: String)
}
