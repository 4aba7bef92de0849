/*
 * A subclass of the support library's FileProvider that adds nothing to it.
 */
package app.alsalix.core.capacitor

import androidx.core.content.FileProvider

class PulseFileProvider : FileProvider()
