/*
 * Reports a throwable by printing its stack trace to standard error.
 */
package com.nortanix.teleprompter.service

fun printFlowError(error: Throwable) { error.printStackTrace() }
