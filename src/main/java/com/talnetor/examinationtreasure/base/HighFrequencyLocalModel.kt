/*
 * Holds an entry's title, size, icon and ids, plus progress, subtitle and correctRate, which are
 * mutable and start at zero or empty.
 */
package com.talnetor.examinationtreasure.base

import android.graphics.Color

data class HighFrequencyLocalModel @JvmOverloads constructor(
  val title: String,
  val size: Int,
  val icon: Int,
  val ids: String,
  val progressColor: Int = Color.parseColor("#FBBC45"),
  var progress: Int = 0,
  var subtitle: String = "",
  var correctRate: String = ""
)
