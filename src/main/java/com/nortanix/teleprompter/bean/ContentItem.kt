/*
 * One content record with nullable text, id and integer timestamps.
 */
package com.nortanix.teleprompter.bean

data class ContentItem(
    val content: String?,
    val createtime: Int?,
    val id: Int?,
    val title: String?,
    val updatetime: Int?
)
