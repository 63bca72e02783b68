/*
 * Shows the text held by JournalLogger in a scrollable view and lets the user copy it to the
 * clipboard or clear it.
 */
package com.calnevia.live.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import databinding.LogBinding
import logging.JournalLogger

class LogActivity : AppCompatActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = LogBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.logText.text = JournalLogger.getLog()

        // Posted so the scroll runs after layout, when logText.bottom holds its measured position
        // rather than zero.
        Handler(Looper.getMainLooper()).postDelayed({
            scrollToBottom(binding)
        }, 1)
        binding.clearButton.setOnClickListener {
            clearLog(binding)
        }
        binding.copyButton.setOnClickListener {
           copyLog(this, binding)
        }
    }

    private fun copyLog(activity: LogActivity, binding: LogBinding) {
        // Any failure is only printed. The Copied toast appears only after the clip was set.
        try {
            val clipboard: ClipboardManager = activity.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("log", binding.logText.text)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(activity, "Copied", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun clearLog(binding: LogBinding) {
        // Clears the stored journal and the shown text together, so the view never lists removed
        // entries.
        JournalLogger.clear()
        binding.logText.text = ""
    }

    private fun scrollToBottom(binding: LogBinding) {
        binding.scrollView.scrollTo(0, binding.logText.bottom)
    }

}
