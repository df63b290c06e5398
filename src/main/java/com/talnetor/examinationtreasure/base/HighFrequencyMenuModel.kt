/*
 * Wraps a single id, and as a data class it compares by that id.
 */
package com.talnetor.examinationtreasure.base

data class HighFrequencyMenuModel(
  val id: String
)
