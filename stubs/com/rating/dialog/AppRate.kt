// Replacement for the com.rating.dialog rate prompt, which no registry serves.
package com.rating.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri

object AppRate {
    private const val LAUNCHES_UNTIL_PROMPT = 5

    fun init(context: Context) = prefs(context).run { edit().putInt("launches", getInt("launches", 0) + 1).apply() }

    fun showRateDialogIfNeeded(context: Context) {
        val prefs = prefs(context)
        val launches = prefs.getInt("launches", 0)
        if (prefs.getBoolean("done", false) || launches < prefs.getInt("due", LAUNCHES_UNTIL_PROMPT)) return
        val done = prefs.edit().putBoolean("done", true)
        AlertDialog.Builder(context)
            .setMessage("Please rate this app.")
            .setPositiveButton("Rate") { _, _ -> done.apply(); showPlayStoreRating(context) }
            .setNeutralButton("Later") { _, _ -> prefs.edit().putInt("due", launches + LAUNCHES_UNTIL_PROMPT).apply() }
            .setNegativeButton("No thanks") { _, _ -> done.apply() }
            .show()
    }

    fun showPlayStoreRating(context: Context) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)))
    }

    private fun prefs(context: Context) = context.getSharedPreferences("app_rate", Context.MODE_PRIVATE)
}
