/*
 * Declares one top-level string constant whose value equals its name.
 */
package com.nortanix.teleprompter.bean

const val isFirst = "isFirst"
