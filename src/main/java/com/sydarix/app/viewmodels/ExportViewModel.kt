/*
 * Exports statistics to a spreadsheet file and reports progress through LiveData. export marks the
 * run as started, asks the repository for export data built from the current config, then writes
 * the file on a background thread and reports the outcome on the main thread. exportConfig must be
 * set, directly or through setBatchId, before export is called, because it is read with !!.
 */
package com.sydarix.app.viewmodels

import android.os.Environment

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.sydarix.app.data.StatisticsDataSource
import com.sydarix.app.data.models.exports.ExportConfig
import com.sydarix.app.data.models.exports.ExportData
import com.sydarix.app.utils.Excel

import java.io.File

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ExportViewModel(val repository: StatisticsDataSource) : ViewModel() {

    internal val isExporting = MutableLiveData<Boolean>()

    internal val exportData = MutableLiveData<ExportData>()

    var exportFilePath = MutableLiveData<File>()

    val exportConfig = MutableLiveData<ExportConfig>()

    val exportRunning: LiveData<Boolean>
        get() = isExporting

    fun setExportConfig(data: ExportConfig?) {
        exportConfig.value = (data)
    }

    /**
     * Keeps the fields of an existing config and replaces only batchId; with no config yet, a new
     * one holding just the batch id is made.
     */
    fun setBatchId(batchId: String) {
        val data = exportConfig.value?.copy(
            batchId = batchId
        ) ?: ExportConfig(
            batchId = batchId
        )
        exportConfig.value = data
    }

    fun export(
        filePath: File,
        onFinish: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Stored first because writeToFile reads the target path from exportFilePath rather than
        // taking it as an argument.
        exportFilePath.value = filePath
        isExporting.value = true
        repository.getExportData(
            config = exportConfig.value!!,
            onFinish = {
                exportData.value = it
                // the spreadsheet is written off the main thread, results are posted back on it
                doAsync {
                    val file = writeToFile(it)
                    uiThread {
                        isExporting.value = false
                        // Set to null when writing failed.
                        exportFilePath.value = file
                        if (file != null) {
                            onFinish()
                        } else {
                            onError("Export failed!")
                        }
                    }
                }
            },
            onError = onError
        )
    }

    private fun writeToFile(exportData: ExportData): File? {
        // Only this one folder is created when missing; mkdir does not create parent directories.
        val prefixPath = Environment.getExternalStorageDirectory().path + "/Batch Manager"
        val directory = File(prefixPath)
        if (!directory.exists()) {
            directory.mkdir()
        }

        return try {
            // The file goes to the requested path. Without one it is named after the batch,
            // e.g. batchName "Flock A" gives ".../Batch Manager/Flock A.xls".
            val absFilePath = exportFilePath.value?.path
                ?: "${directory.path}/${exportConfig.value!!.batchName}.xls"
            // The writer's result becomes the return value; any exception is printed and turned
            // into null, which export reports as "Export failed!".
            val excelWriteUtil = Excel(absFilePath)
            excelWriteUtil.write(exportData)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
