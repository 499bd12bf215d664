/*
 * Checks localizedUiText: only the exact tag "te" translates, text without a translation passes
 * through unchanged, whole-string entries are matched before patterns with a prefix or a count,
 * and count patterns pick a singular or plural form.
 */
package com.belririx.apascloud.ui

import org.junit.Assert.assertEquals
import org.junit.Test

class TeluguUiTextTest {
    @Test
    fun onlyTheExactTeluguTagTranslates() {
        assertEquals("స్థితి", localizedUiText("Status", "te"))
        // A regional tag such as "te-IN" does not translate.
        assertEquals("Status", localizedUiText("Status", "te-IN"))
        assertEquals("Status", localizedUiText("Status", "en"))
        assertEquals("Not on screen", localizedUiText("Not on screen", "te"))
    }

    @Test
    fun mapIsLookedUpBeforeTemplates() {
        assertEquals(localizedUiText("Online", "te"), "ఆన్‌లైన్")
        // The two spaces before the count are kept in the translation.
        assertEquals("ఆన్‌లైన్  4", localizedUiText("Online  4", "te"))
        assertEquals("సూచన: ABC", localizedUiText("Reference: ABC", "te"))
        assertEquals("తాజా: 12 V", localizedUiText("Latest: 12 V", "te"))
    }

    @Test
    fun countTemplatesTakeSingularAndPlural() {
        assertEquals("1 పరికరం", localizedUiText("1 device", "te"))
        // A count above one takes the plural form.
        assertEquals("3 పరికరంలు", localizedUiText("3 devices", "te"))
        assertEquals("1 అర్హత గల పరికరం", localizedUiText("1 eligible device", "te"))
        assertEquals("2 అర్హత గల పరికరాలు", localizedUiText("2 eligible devices", "te"))
        assertEquals("ఆమోదిత పరికరాలు  4", localizedUiText("Approved devices  4", "te"))
    }
}
