package com.zalnotix.xuetang

import android.graphics.Bitmap
import com.zalnotix.xuetang.core.data.Repository
import com.zalnotix.xuetang.core.data.ResourceType
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val compose = launchApp()

    /**
     * Draws the whole window into a new ARGB_8888 bitmap of its size; GraphicsMode NATIVE makes
     * Robolectric render real pixels, so exact colours can be read back.
     */
    private fun screenshot(): Bitmap = compose.activity.window.decorView.let { root ->
        Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(android.graphics.Canvas(it)) }
    }

    @Test fun startGoesThroughSplashToHomeFilledFromTheStandIn() {
        compose.waitFor("启蒙儿歌")
        compose.onNodeWithText("ABC Song").assertExists()
        Repository.peekHome(ResourceType.ENGLISH)!!.forEach { c -> println("home: ${c.category.name}: ${c.albums.joinToString { it.name }}") }
        // Coil draws the stand-in's cover, a solid 0x4DA8DA for ABC Song.
        val cover = compose.onNodeWithContentDescription("ABC Song").fetchSemanticsNode().boundsInWindow.center
        compose.waitUntil(10_000) { screenshot().getPixel(cover.x.toInt(), cover.y.toInt()) == 0xFF4DA8DA.toInt() }
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        java.io.FileOutputStream("target/home.png").use { screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithText("中文").performClick()
        compose.waitFor("国学经典")
        compose.onNodeWithText("三字经").assertExists()
    }
}
