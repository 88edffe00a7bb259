package com.zalnotix.xuetang

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.YiyaStubServer

/** One stand-in per class loader, set as the app's base URL before YiyaClient is first used. */
object TestBackend {
    val stub: YiyaStubServer by lazy { YiyaStubServer().start().also { System.setProperty("yiya.baseUrl", it.baseUrl) } }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    init { TestBackend.stub }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startGoesThroughSplashToHomeFilledFromTheStandIn() {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("启蒙儿歌")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("ABC Song").assertExists()
        compose.onNodeWithText("中文").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("国学经典")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("三字经").assertExists()
    }
}
