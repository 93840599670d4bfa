/*
 * Runs StartApp's launch-and-screenshot step, reads the PNG back with ImageIO, and checks that
 * exact pixel colours appear near the bottom edge of the screen.
 */
package com.talvetix.kcck

import com.quavaren.push.PushTestSupport
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartAppTest {
    @After fun tearDown() = PushTestSupport.forget()

    @Test fun startWritesScreenshotShowingTabBarAndLabels() {
        StartApp().start()
        val shot = ImageIO.read(File(StartApp.SCREENSHOT))
        // Reads a whole pixel row counted from the bottom, so row(8) is the row at height - 8.
        fun row(fromBottom: Int) = (0 until shot.width).map { shot.getRGB(it, shot.height - fromBottom) }
        assertTrue(0xFFF28C00.toInt() in row(8))
        // Rows 40 to 72 from the bottom must hold both colour values somewhere; a single matching
        // pixel anywhere in the band is enough.
        val labels = (40..72).flatMap { row(it) }
        assertTrue(0xFFFFFFFF.toInt() in labels && 0xFFB0BEC5.toInt() in labels)
    }
}
