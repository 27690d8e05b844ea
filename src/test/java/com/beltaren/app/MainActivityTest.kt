package com.beltaren.app

import android.widget.FrameLayout
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Creating the screen stops only where React Native loads its native library, which a JVM
     * lacks. AppCompat checks the theme when the content view is set, which React Native does
     * next: AppCompat's part of that passes with the manifest's theme.
     */
    @Test
    fun launcherScreenShowsMainWithAnAppCompatTheme() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val activity = controller.get()
        assertTrue(activity.reactActivityDelegate is ReactActivityDelegateWrapper)
        assertEquals("main", activity.reactActivityDelegate.mainComponentName)
        val error = assertThrows(UnsatisfiedLinkError::class.java) { controller.create() }
        assertTrue(error.stackTrace.any { it.className == "com.facebook.react.ReactActivityDelegate" && it.methodName == "onCreate" })
        activity.delegate.setContentView(FrameLayout(activity))
    }
}
