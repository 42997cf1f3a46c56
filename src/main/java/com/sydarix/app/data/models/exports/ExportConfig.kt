/*
 * Mutable holder for the batch id and name an export targets.
 */
package com.sydarix.app.data.models.exports

data class ExportConfig(
    var batchId: String = "",
    var batchName: String = ""
)
