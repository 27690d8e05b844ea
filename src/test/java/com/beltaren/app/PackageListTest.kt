package com.beltaren.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PackageListTest {
    @Test
    fun everyModuleThatJsUsesIsCreated() {
        assertEquals(setOf("ApkUpdate", "BallNotifications", "BallHomeWidget", "BallSystemCalls"), modules().keys)
    }
}
