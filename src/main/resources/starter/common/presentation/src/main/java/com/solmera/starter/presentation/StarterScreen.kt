/*
 * Collects the view model's notes while the lifecycle is at least started and shows them in a
 * padded column under an add button; each press calls addNote, and the longer list comes back
 * through notes and recomposes.
 */
package com.solmera.starter.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Lists the notes and adds one per button press. */
@Composable
fun StarterScreen(viewModel: StarterViewModel, modifier: Modifier = Modifier) {
    val notes by viewModel.notes.collectAsStateWithLifecycle()
    Column(
        modifier = modifier.fillMaxSize().safeDrawingPadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Button(onClick = viewModel::addNote) { Text("Add note") }
        // Every note is composed at once as plain text, in the order the repository gives.
        notes.forEach { note -> Text(note) }
    }
}
