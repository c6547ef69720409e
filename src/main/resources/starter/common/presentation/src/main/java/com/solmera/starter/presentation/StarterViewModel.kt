/*
 * Turns the repository's note stream into screen state and names each new note from the current
 * count.
 */
package com.solmera.starter.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solmera.starter.domain.NoteRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Exposes the stored notes and adds new ones. */
class StarterViewModel(private val repository: NoteRepository) : ViewModel() {
    val notes: StateFlow<List<String>> =
        repository.notes.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun addNote() {
        // Counts the latest collected list: with two notes shown the next one is Note 3, and
        // before the first emission it gives Note 1.
        viewModelScope.launch { repository.add("Note ${notes.value.size + 1}") }
    }
}
