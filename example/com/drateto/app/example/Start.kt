// The start: launches MainActivity under Robolectric with the stand-ins from stubs/, then plays the
// page, the person and the phone from the lines of the file named on the command line.
package com.drateto.app.example

import android.graphics.drawable.ColorDrawable
import android.view.View
import com.drateto.app.stubs.Lamp
import com.drateto.app.stubs.Page
import com.drateto.app.stubs.Radio
import com.drateto.app.stubs.Vehicle
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

private val APP_TAGS = setOf("VegaBle", "LampBle", "NavInset")

@RunWith(RobolectricTestRunner::class)
class Start {
    private var logsShown = 0

    @Test
    fun run() {
        val page = Page()
        page.onReceive = { message -> println("< " + (page.eventOf(message)?.let { "$it " } ?: "") + message) }
        page.onStart = { println("activity started: $it") }
        val content = page.activity.findViewById<View>(android.R.id.content)!!
        val color = (content.background as ColorDrawable).color
        println("content view: background #%06x, padding %d %d %d %d".format(
            color and 0xFFFFFF, content.paddingLeft, content.paddingTop, content.paddingRight, content.paddingBottom))
        val radio = Radio(page.activity)
        for (line in File(System.getProperty("start.input")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val words = line.split(Regex("\\s+"))
            when (words[0]) {
                "grant", "deny" -> page.permissionAnswers.addLast(words[0] == "grant")
                "vehicle" -> radio.inRange(Vehicle(words[1], words[2], words[3].toInt(), words[4]))
                "lamp" -> radio.inRange(Lamp(words[1], words[2], words[3].toInt()))
                "bluetooth" -> if (words[1] == "off") radio.switchOff()
                else -> {
                    val (plugin, method) = words[0].split('.')
                    page.call(plugin, method, line.substringAfter(words[0]).trim().ifEmpty { "{}" })
                }
            }
            page.run(100)
            printLogs()
        }
    }

    private fun printLogs() {
        val logs = ShadowLog.getLogs()
        logs.drop(logsShown).filter { it.tag in APP_TAGS }.forEach { println("log ${it.tag}: ${it.msg}") }
        logsShown = logs.size
    }
}

fun main(args: Array<String>) {
    System.setProperty("start.input", args.firstOrNull() ?: "example/session.txt")
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
