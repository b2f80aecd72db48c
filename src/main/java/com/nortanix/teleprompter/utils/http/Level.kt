/*
 * Verbosity steps for LogInterceptor, where NONE turns logging off.
 */
package com.nortanix.teleprompter.utils.http

enum class Level {
    NONE,
    BASIC,
    HEADERS,
    BODY
}
