package ru.cymeno.englishkamera

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Палитра интерфейса.
val TEAL = Color(0xFF0F766E)
val AMBER = Color(0xFFF2A93B)
val LINEN = Color(0xFFF5FAF8)
val INK = Color(0xFF141A26)
val MUTE = Color(0xFF6B7280)
val IPA_C = Color(0xFF3F6B66)

/** Пустая заготовка: ничего не рисует. */
@Composable
fun BandRow(modifier: Modifier = Modifier, color: Color = AMBER) {
    Unit
}

/** Кайма по краю композиции: полоса цвета TEAL высотой [stripe] и под ней
 *  короткий кончик цвета AMBER на 28% ширины. */
@Composable
fun Kaima(modifier: Modifier = Modifier.fillMaxWidth(), width: Dp = 3.dp, stripe: Dp = 3.dp) {
    // The canvas is twice the stripe height, so the amber tip has room below the teal band. With a
    // 3dp stripe the canvas is 6dp: 3dp teal, 1.8dp amber, 1.2dp left empty.
    Canvas(modifier.height(stripe * 2f)) {
        val t = stripe.toPx()
        drawRect(TEAL, Offset.Zero, Size(size.width, t))
        // The tip starts where the teal band ends, at y = t, and is 0.6 of the stripe high.
        drawRect(AMBER, Offset(0f, t), Size(size.width * 0.28f, t * 0.6f))
    }
}

/** Конец ткани: едва заметная полоса цвета TEAL высотой 2dp. */
@Composable
fun TowelEnd(modifier: Modifier = Modifier.fillMaxWidth(), padding: Dp = 1.6f.dp, selected: Boolean = false) {
    Canvas(modifier.height(2.dp)) {
        // With no size given, the rectangle fills the whole 2dp canvas.
        drawRect(TEAL.copy(alpha = 0.18f))
    }
}

/** Заливает всю область цветом LINEN. */
fun DrawScope.linenFill() {
    drawRect(LINEN)
}
