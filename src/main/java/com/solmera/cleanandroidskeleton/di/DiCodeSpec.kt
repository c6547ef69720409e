/*
 * Holds the parsed DI modules that DiCodeRenderer turns into files.
 */
package com.solmera.cleanandroidskeleton.di

internal data class DiCodeSpec(
  val modules: List<DiModuleSpec>,
)
