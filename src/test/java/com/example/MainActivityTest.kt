/*
 * Launches MainActivity through the Compose rule and checks, right after launch and without any
 * input, that all four tab labels and the permissions prompt are on screen.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsWithFourTabsAndAsksForPermissions() {
        listOf("Dispositivos", "Imprimir PDF", "Prueba", "Ajustes").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        compose.onNodeWithText("Permisos necesarios").assertExists()
    }
}
