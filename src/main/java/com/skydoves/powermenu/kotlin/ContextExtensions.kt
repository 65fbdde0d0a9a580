/*
 * True only for an Activity that is finishing; other contexts give false.
 */
package com.skydoves.powermenu.kotlin

import android.app.Activity
import android.content.Context

internal val Context.isFinishing: Boolean
  get() = this is Activity && isFinishing()
