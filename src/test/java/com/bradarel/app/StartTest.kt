package com.bradarel.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Dongle

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private var dongle: Dongle? = null

    @Before fun network() = validatedDefaultNetwork()

    @After fun stop() { dongle?.close() }

    @Test fun startLoadsTheDonglePage() {
        dongle = Dongle("a1b2c3d4e5f6")
        val activity = start().get()
        idleUntil { activity.web.lastLoadedUrl != null }
        assertEquals(Dongle.BASE, activity.web.lastLoadedUrl)
    }
}
