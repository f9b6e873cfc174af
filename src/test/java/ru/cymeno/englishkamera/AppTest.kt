/*
 * Robolectric UI tests that launch MainActivity and drive it by visible text. They cover the home
 * buttons and opening Settings, the cache clear that must be confirmed, and the crash report that
 * shows only once.
 */
package ru.cymeno.englishkamera

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    @Test fun homeShowsItsButtonsAndOpensSettings() {
        for (b in listOf("Камера", "Снимок", "Настройки")) rule.onNodeWithText(b).assertIsDisplayed()
        click("Настройки")
        // Matched as substrings because these labels are followed by a value.
        rule.onNodeWithText("Кэш:", substring = true).assertIsDisplayed()
        rule.onNodeWithText("ImageNet:", substring = true).assertIsDisplayed()
    }

    @Test fun clearingTheCacheAsksFirst() {
        // A 4096-byte file in cacheDir gives the clear something to delete.
        val f = File(rule.activity.cacheDir, "junk.bin").apply { writeBytes(ByteArray(4096)) }
        click("Настройки")
        click("Очистить кэш")
        click("Отмена")
        assertTrue(f.exists())
        click("Очистить кэш")
        // The confirm button's label; pressing it removes the file and shows the freed amount.
        click("Очистить")
        assertFalse(f.exists())
        rule.onNodeWithText("Освобождено:", substring = true).assertIsDisplayed()
    }

    @Test fun crashReportShowsOnce() {
        // Written before Settings opens, because the screen reads the report once when it opens.
        CrashLog.write(rule.activity, "Test crash title", RuntimeException("boom"))
        click("Настройки")
        rule.onNodeWithText("Test crash title", substring = true).assertIsDisplayed()
        click("← Назад")
        click("Настройки")
        // The second opening finds nothing, since reading the report removed it.
        rule.onNodeWithText("Test crash title", substring = true).assertDoesNotExist()
    }
}
