package com.lordalix.worklog

import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** `./run STEPS_FILE` runs this: it plays the file named by -Dsteps (`-`: standard input, a line as it comes) through the Launcher. */
@RunWith(RobolectricTestRunner::class)
class RunSteps {
    @Test fun run() {
        val steps = System.getProperty("steps")
        if (steps == "-") Launcher.play(System.`in`.bufferedReader().lineSequence()) else Launcher.play(File(steps).readText())
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val r = JUnitCore().run(RunSteps::class.java)
            r.failures.forEach { if (it.exception.javaClass.simpleName != "StepFailed") it.exception.printStackTrace() }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
