/*
 * Subclasses the AndroidX FileProvider unchanged, giving mini-app files their own provider class.
 */
package com.torbetra.container

import androidx.core.content.FileProvider

class MiniAppFileProvider : FileProvider()
