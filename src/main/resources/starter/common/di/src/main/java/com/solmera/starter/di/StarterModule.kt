package com.solmera.starter.di

import com.solmera.starter.data.starterDataModule
import com.solmera.starter.presentation.StarterViewModel
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/** Wires the demo: the chosen storage, then the view model. */
val starterModule = module {
    includes(starterDataModule)
    viewModel { StarterViewModel(get()) }
}
