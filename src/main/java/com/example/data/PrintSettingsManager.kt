/*
 * Reads and writes print preferences in one private SharedPreferences file, turning stored enum
 * names back into enum values and falling back to defaults when a key is missing or holds an
 * unknown name. getSettings and saveSettings use the same keys, so a saved PrintSettings reads
 * back the same. getPaperWidth and setPaperWidth touch only paper_width, which the full settings
 * also use.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import com.example.model.DitherAlgorithm
import com.example.model.PaperWidth
import com.example.model.PrintSettings

class PrintSettingsManager(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("rawbt_print_settings", Context.MODE_PRIVATE)

    fun getSettings(): PrintSettings {
        val widthStr = prefs.getString("paper_width", PaperWidth.MM_80.name) ?: PaperWidth.MM_80.name
        // valueOf throws for a name that is not in PaperWidth, so any such stored value is mapped
        // to MM_80 here.
        val paperWidth = try { PaperWidth.valueOf(widthStr) } catch (e: Exception) { PaperWidth.MM_80 }

        val ditherStr = prefs.getString("dither_algorithm", DitherAlgorithm.FLOYD_STEINBERG.name) ?: DitherAlgorithm.FLOYD_STEINBERG.name
        val ditherAlgorithm = try { DitherAlgorithm.valueOf(ditherStr) } catch (e: Exception) { DitherAlgorithm.FLOYD_STEINBERG }

        // Defaults apply only when a key is missing: with nothing saved, data goes out in
        // 1024-byte chunks 30 ms apart, with 3 feed lines.
        return PrintSettings(
            defaultPaperWidth = paperWidth,
            feedLinesAfterPrint = prefs.getInt("feed_lines", 3),
            autoCutPaper = prefs.getBoolean("auto_cut", true),
            openCashDrawer = prefs.getBoolean("open_drawer", false),
            ditherAlgorithm = ditherAlgorithm,
            darknessMultiplier = prefs.getFloat("darkness_multiplier", 1.0f),
            chunkSize = prefs.getInt("chunk_size", 1024),
            chunkDelayMs = prefs.getLong("chunk_delay", 30L)
        )
    }

    fun saveSettings(settings: PrintSettings) {
        // apply() updates the in-memory values at once and writes to disk later, so a following
        // getSettings already sees the new values.
        prefs.edit()
            .putString("paper_width", settings.defaultPaperWidth.name)
            .putString("dither_algorithm", settings.ditherAlgorithm.name)
            .putInt("feed_lines", settings.feedLinesAfterPrint)
            .putBoolean("auto_cut", settings.autoCutPaper)
            .putBoolean("open_drawer", settings.openCashDrawer)
            .putFloat("darkness_multiplier", settings.darknessMultiplier)
            .putInt("chunk_size", settings.chunkSize)
            .putLong("chunk_delay", settings.chunkDelayMs)
            .apply()
    }

    fun getPaperWidth(): PaperWidth {
        // A null default is checked here, but the result matches getSettings: MM_80 when the key
        // is missing or invalid.
        val name = prefs.getString("paper_width", null)
        return if (name != null) {
            try { PaperWidth.valueOf(name) } catch (e: Exception) { PaperWidth.MM_80 }
        } else PaperWidth.MM_80
    }

    fun setPaperWidth(width: PaperWidth) {
        prefs.edit().putString("paper_width", width.name).apply()
    }
}
