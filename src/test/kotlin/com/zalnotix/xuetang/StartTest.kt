package com.zalnotix.xuetang

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.YiyaStubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    companion object {
        lateinit var stub: YiyaStubServer

        @JvmStatic @BeforeClass fun startStub() {
            stub = YiyaStubServer().start()
            System.setProperty("yiya.baseUrl", stub.baseUrl)
        }

        @JvmStatic @AfterClass fun stopStub() = stub.stop()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startGoesThroughSplashToHomeFilledFromTheStandIn() {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("启蒙儿歌")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("ABC Song").assertExists()
        compose.onNodeWithText("中文").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("国学经典")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("三字经").assertExists()
    }
}
