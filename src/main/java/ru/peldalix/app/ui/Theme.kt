package ru.peldalix.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Blue = Color(0xFF2F81F7)
private val BlueLight = Color(0xFF58A6FF)

private val Light = lightColorScheme(primary = Blue, secondary = Color(0xFF44607F))
private val Dark = darkColorScheme(primary = BlueLight, secondary = Color(0xFF9FBEDC))

/** Динамических цветов (Material You) нет: светлая или тёмная схема по системной теме. */
@Composable
fun NetlogTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) Dark else Light, content = content)
}
