/*
 * Shows the last export screen, where the user can open or share the exported spreadsheet. The
 * file comes from the exportFilePath of the activity-scoped ExportViewModel. It is observed once
 * the view exists and is kept in exportPath. Both buttons read that cached value and do nothing
 * until a path has arrived. Opening and sharing each turn the file into a content URI through the
 * app's FileProvider authority and grant the receiving app read access to it.
 */
package com.sydarix.app.fragments.export

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.sydarix.app.R
import com.sydarix.app.viewmodels.ExportViewModel
import java.io.File

class ExportComplete : Fragment() {

    /**
     * This comes from the activity, so it is the same instance that the batch selection screen
     * writes to.
     */
    private lateinit var viewModel: ExportViewModel
    /**
     * This is null until the observer delivers a path, and while it is null the click handlers
     * skip their action.
     */
    private var exportPath: File? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(ExportViewModel::class.java)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_export_complete, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.export_finish_button).setOnClickListener {
            exportPath?.let { openExportFile(it) }
        }
        view.findViewById<Button>(R.id.export_share_button).setOnClickListener {
            exportPath?.let { shareFile(it) }
        }

        viewModel.exportFilePath.observe(viewLifecycleOwner){ path ->
            exportPath = path
        }
    }

    private fun openExportFile(excelFile: File){
        val intent = Intent(Intent.ACTION_VIEW)

        // FileProvider throws IllegalArgumentException if the file lies outside the paths
        // configured for this authority.
        val excelFileUri: Uri = FileProvider.getUriForFile(
            requireContext(),
            "com.sydarix.app.provider",
            excelFile
        )

        intent.setDataAndType(excelFileUri, "application/vnd.ms-excel")
        // Without this flag, the chosen app cannot read the content URI. Assigning the flags here
        // replaces any flags set earlier.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION


        try{
            requireContext().startActivity(Intent.createChooser(intent, "Open with..."))
        }catch (e: ActivityNotFoundException){
            e.printStackTrace()
            try {
                val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.microsoft.office.excel"))
                startActivity(marketIntent)
            } catch(e: ActivityNotFoundException) {
                // If Play Store is also unavailable, open the URL in browser
                val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.microsoft.office.excel"))
                startActivity(webIntent)
            }
        }
    }

    private fun shareFile(excelFile: File){
        val intent = Intent()
        val excelFileUri: Uri = FileProvider.getUriForFile(
            requireContext(),
            "com.sydarix.app.provider",
            excelFile
        )

        intent.action = Intent.ACTION_SEND
        intent.type = "application/vnd.ms-excel"
        intent.putExtra(Intent.EXTRA_STREAM, excelFileUri)
        // addFlags keeps any flags already set, unlike the plain assignment used in
        // openExportFile.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, "Share with..."))
    }

    /**
     * This takes no arguments because the file path reaches the fragment through the shared view
     * model.
     */
    companion object {
        @JvmStatic
        fun newInstance() =
            ExportComplete()
    }
}
