/*
 * Checks that remote values win when they have the requested type, and that otherwise the defaults
 * are used.
 */
package com.obnenor.gandalf.features

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeaturesProviderTest {

    class Bonus(val coins: Int)

    @Test
    fun remoteValuesWinAndWrongTypesOrMissingKeysFallThrough() {
        val provider = FeaturesProvider()
        provider.defaultFeatures = mapOf("flag" to true, "n" to 2.0, "s" to "default", "bonus" to mapOf("coins" to 5.0))
        /**
         * "yes" is not a boolean, so `flag` falls back to its default `true`. The remote 7 is
         * readable both as a Long and as a Double.
         */
        provider.features = mapOf("flag" to "yes", "n" to 7, "s" to "remote", "bonus" to mapOf("coins" to "many"))
        assertTrue(provider.getBoolean("flag"))
        assertEquals(7L, provider.getLong("n"))
        assertEquals(7.0, provider.getDouble("n"), 0.0)
        assertEquals("remote", provider.getString("s"))
        /**
         * `getCustom` returns the raw remote map. `getCustomObject` cannot turn "many" into an
         * Int, so it falls back to the default's 5.
         */
        assertEquals(mapOf("coins" to "many"), provider.getCustom("bonus"))
        assertEquals(5, provider.getCustomObject("bonus", Bonus::class.java)!!.coins)
        assertFalse(provider.getBoolean("none"))
        assertNull(provider.getCustomObject("s", Bonus::class.java))
    }
}
