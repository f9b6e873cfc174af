/*
 * Checks the bundled dictionary as loaded by Dictionary.load: the language code, a lookup
 * case-insensitive enough that "RED" finds "red", a stress mark written as U+0301, sense labels
 * and examples, the needsCheck flag, an entry without a definition, and null for unknown words and
 * for unmapped ImageNet ids.
 */
package ru.cymeno.englishkamera

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DictionaryTest {
    private val dict = Dictionary.load(ApplicationProvider.getApplicationContext())

    @Test fun entriesAreParsedWithTheirRules() {
        assertEquals("en", dict.langCode)
        val red = dict.lookup("RED")!!
        assertEquals("red", red.title)
        assertFalse(red.needsCheck)
        assertEquals("кра\u0301сный", red.ruStress)
        val def = red.def!!
        assertEquals(listOf("adjective", "noun"), def.senses.map { it.lab })
        assertEquals(Example("a red apple", "красное яблоко"), def.senses[0].ex[0])
        // The looked-up key and the shown title can differ: "face" has the title "a face".
        assertEquals("a face", dict.lookup("face")!!.title)
        assertTrue(dict.lookup("cheek")!!.needsCheck)
        assertNull(dict.lookup("orange")!!.def)
    }

    @Test fun unknownWordsAndImageNetClassesWithoutAMapAreAbsent() {
        assertNull(dict.lookup("unicorn"))
        assertNull(dict.lookupImageNet("n02121808"))
    }
}
