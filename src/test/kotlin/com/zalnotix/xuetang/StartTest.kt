package com.zalnotix.xuetang

import android.graphics.Bitmap
import androidx.compose.ui.test.hasText
import com.zalnotix.xuetang.core.data.Repository
import com.zalnotix.xuetang.core.data.ResourceType
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
    init { TestBackend.stub }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startGoesThroughSplashToHomeFilledFromTheStandIn() {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("启蒙儿歌")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("ABC Song").assertExists()
        Repository.peekHome(ResourceType.ENGLISH)!!.forEach { c -> println("home: ${c.category.name}: ${c.albums.joinToString { it.name }}") }
        val root = compose.activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(android.graphics.Canvas(it)) }
        java.io.FileOutputStream("target/home.png").use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithText("中文").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("国学经典")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("三字经").assertExists()
    }
}
