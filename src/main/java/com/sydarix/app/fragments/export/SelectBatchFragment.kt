/*
 * Lets the user pick a batch for an export and writes the choice into the export config of the
 * activity-shared ExportViewModel. The fragment keeps the latest non-null config from the view
 * model. On selection, it changes the batch fields of that same object in place and sends it back
 * through setExportConfig. Each config that arrives sets the input's selected batch id.
 */
package com.sydarix.app.fragments.export

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.sydarix.app.R
import com.sydarix.app.data.models.exports.ExportConfig
import com.sydarix.app.ui.components.BatchEditText
import com.sydarix.app.viewmodels.ExportViewModel

class SelectBatchFragment : Fragment() {

    private lateinit var viewModel: ExportViewModel
    /**
     * This is null until the observer delivers a config. A selection made before that passes null
     * to setExportConfig.
     */
    private var exportConfig: ExportConfig? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(requireActivity()).get(ExportViewModel::class.java)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_select_batch, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The input is cleared first, and the config observer then restores the selected batch.
        requireView().findViewById<BatchEditText>(R.id.select_batch_input).setText(null)

        // The input gets the activity's fragment manager rather than this fragment's child
        // manager.
        requireView().findViewById<BatchEditText>(R.id.select_batch_input).setFragmentManager(
            requireActivity().supportFragmentManager
        )

        requireView().findViewById<BatchEditText>(R.id.select_batch_input).setOnBatchSelected { batch ->
            viewModel.setExportConfig(exportConfig?.apply {
                // A null batch gives the name "Batch" and the id "0".
                batchName = batch?.name ?: "Batch"
                batchId = batch?.id ?: "0"
            })
        }

        viewModel.exportConfig.observe(viewLifecycleOwner){ exportConfig ->
            if(exportConfig != null){
                // The config is cached here so that the selection callback can change this same
                // object.
                this.exportConfig = exportConfig
                requireView().findViewById<BatchEditText>(R.id.select_batch_input).setBatchId(exportConfig.batchId)
            }
        }
    }

    companion object{
        @JvmStatic
        fun newInstance(farmId: String) =
            SelectBatchFragment().apply {
                arguments = Bundle().apply {
                    putString("farm_id", farmId)
                }
            }
    }
}
