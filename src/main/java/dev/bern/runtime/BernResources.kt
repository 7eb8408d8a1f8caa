package dev.bern.runtime

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Extracts the resources bundled under `assets/bern/resources/` to real files, stamped with the
 * app's last update time so they are only copied again after the app changes.
 */
object BernResources {
    /** The directory extracted resources live under — assets are laid out below it by relative path. */
    var root: File? = null
        private set

    fun extract(context: Context): File {
        val target = File(context.filesDir, "bern-resources")
        // Set before the stamp check, so root is filled on both paths.
        root = target
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val stamp = File(context.filesDir, "bern-resources.stamp")
        val key = info.lastUpdateTime.toString()
        // A matching stamp means this install was already extracted, so copying is skipped.
        if (stamp.isFile && stamp.readText() == key) return target
        target.deleteRecursively()
        copy(context, "bern/resources", target)
        // Ensures the directory exists even when no assets were copied.
        target.mkdirs()
        // The stamp is written last, so a failed copy is redone on the next run.
        stamp.writeText(key)
        return target
    }

    private fun copy(context: Context, path: String, target: File) {
        val children = context.assets.list(path) ?: return
        if (children.isEmpty()) {
            // An empty listing is a file or a missing path; only a path that can't be opened is
            // skipped, and a failed copy is thrown on so that the stamp is not written.
            val input = try { context.assets.open(path) } catch (e: IOException) { return }
            input.use {
                target.parentFile?.mkdirs()
                FileOutputStream(target).use { output -> input.copyTo(output) }
            }
            return
        }
        // Each asset path maps to the same relative path under target.
        for (child in children) copy(context, "$path/$child", File(target, child))
    }
}
