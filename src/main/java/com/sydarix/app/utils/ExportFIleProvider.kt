/*
 * Empty FileProvider subclass that gives the app its own provider class to declare.
 */
package com.sydarix.app.utils

import androidx.core.content.FileProvider

class ExportFIleProvider : FileProvider()
