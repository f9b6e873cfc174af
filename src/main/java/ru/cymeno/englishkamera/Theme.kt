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
val RED = Color(0xFF0F766E)
val PINK = Color(0xFFF2A93B)
val LINEN = Color(0xFFF5FAF8)
val INK = Color(0xFF141A26)
val MUTE = Color(0xFF6B7280)
val IPA_C = Color(0xFF3F6B66)

/** Пустая заготовка: ничего не рисует. */
@Composable
fun BandRow(modifier: Modifier = Modifier, color: Color = PINK) {
    Unit
}

/** Кайма по краю композиции: полоса цвета RED высотой [stripe] и под ней
 *  короткий кончик цвета PINK на 28% ширины. */
@Composable
fun Kaima(modifier: Modifier = Modifier.fillMaxWidth(), width: Dp = 3.dp, stripe: Dp = 3.dp) {
    // The canvas is twice the stripe height, so the pink tip has room below the red band. With a
    // 3dp stripe the canvas is 6dp: 3dp red, 1.8dp pink, 1.2dp left empty.
    Canvas(modifier.height(stripe * 2f)) {
        val t = stripe.toPx()
        drawRect(RED, Offset.Zero, Size(size.width, t))
        // The tip starts where the red band ends, at y = t, and is 0.6 of the stripe high.
        drawRect(PINK, Offset(0f, t), Size(size.width * 0.28f, t * 0.6f))
    }
}

/** Конец ткани: едва заметная полоса цвета RED высотой 2dp. */
@Composable
fun TowelEnd(modifier: Modifier = Modifier.fillMaxWidth(), padding: Dp = 1.6f.dp, selected: Boolean = false) {
    Canvas(modifier.height(2.dp)) {
        // With no size given, the rectangle fills the whole 2dp canvas.
        drawRect(RED.copy(alpha = 0.18f))
    }
}

/** Заливает всю область цветом LINEN. */
fun DrawScope.linenFill() {
    drawRect(LINEN)
}
