package app.tile

import java.io.File
import java.io.FileFilter

/** Accepts the cached icon files of one package: "<packageName>_<lastUpdateTime>.webp". */
class IconFileFilter(packageName: String) : FileFilter {

    private val name = Regex(Regex.escape(packageName) + "_\\d+\\.webp")

    override fun accept(file: File): Boolean = name.matches(file.name)
}
