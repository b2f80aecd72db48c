/*
 * Prints the given throwable's stack trace to the standard error stream.
 */
package com.nortanix.teleprompter.service

fun printCollectError(error: Throwable) { error.printStackTrace() }
