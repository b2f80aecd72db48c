/*
 * Four playback commands, play, up, rotate and down, left to implementers.
 */
package com.nortanix.teleprompter.base

interface IController {

    fun play()

    fun up()

    fun rotate()

    fun down()
}
