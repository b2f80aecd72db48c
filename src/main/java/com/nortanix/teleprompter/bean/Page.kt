/*
 * Paging envelope with totals, page numbers and a nullable list of items.
 */
package com.nortanix.teleprompter.bean

data class Page<T>(
    var total: Int?,
    var per_page: Int?,
    var current_page: Int?,
    var last_page: Int?,
    var data: List<T>?
)
