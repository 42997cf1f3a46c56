/*
 * Shows sales in a RecyclerView and lets the user edit or delete them through a SalesViewModel
 * shared with the host activity. The view model is fetched in onCreate, before onViewCreated
 * subscribes to it. Both sales streams feed the same adapter, and the mode string picks which one
 * is shown. The mode stream overwrites that string. Deletion waits for a Snackbar confirmation
 * before it reaches the view model. Private helpers group sales into date sections, newest first,
 * for the sticky header adapter.
 */
package com.sydarix.app.fragments.sales

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.sydarix.app.R
import com.sydarix.app.data.models.Sale
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.ui.SalesListContract
import com.sydarix.app.ui.adapters.SalesRecyclerAdapter
import com.sydarix.app.ui.adapters.SalesStickyHeaderAdapter
import com.sydarix.app.viewmodels.SalesViewModel
import com.sydarix.app.viewmodels.ViewModelFactory

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

class SalesListFragment : BaseFragment(), SalesListContract.View.SalesItemInteractionListener {
    private var salesAdapter: SalesRecyclerAdapter?=null
    private var stickyAdapter: SalesStickyHeaderAdapter?=null
    /**
     * These two are handed to the sticky adapter when it is built; nothing in this class fills
     * them.
     */
    private val salesBySection = LinkedHashMap<String, List<Sale>>()
    private val categories = ArrayList<String>()
    /**
     * With "all" the list shows viewModel.sales, with "filter" it shows filteredSales, and with
     * any other value both streams are ignored.
     */
    private var mode: String = "all"
    
    // ViewModel
    private lateinit var viewModel: SalesViewModel
    

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialize ViewModel in onCreate
        val factory = ViewModelFactory.SalesViewModelFactory(RepositoryUtils.getSalesLiveRepo(requireContext()))
        // Using requireActivity() as the owner means every fragment in the activity gets the same
        // instance.
        viewModel = ViewModelProvider(requireActivity(), factory)[SalesViewModel::class.java]

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sales_list,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()

        // The mode observer only stores the string, so switching mode does not redraw the list;
        // the list changes on the next emission of the matching stream.
        viewModel.sales.observe(viewLifecycleOwner) { sales ->
            if (mode == "all") {
                salesAdapter?.updateData(sales)
            }
        }


        viewModel.filteredSales.observe(viewLifecycleOwner){
            sales->
            if(mode=="filter"){
                salesAdapter?.updateData(sales)
            }
        }

        viewModel.mode.observe(viewLifecycleOwner){
            modeX-> mode=modeX
        }

    }


    private fun initRecyclerView() {

        stickyAdapter=SalesStickyHeaderAdapter(salesBySection,categories, this,requireView().findViewById(R.id.sales_list))
        salesAdapter = SalesRecyclerAdapter(ArrayList(),this,requireView().findViewById(R.id.sales_list))

        // Only salesAdapter is set on the RecyclerView.
        requireView().findViewById<RecyclerView>(R.id.sales_list).adapter = salesAdapter
        requireView().findViewById<RecyclerView>(R.id.sales_list).layoutManager = LinearLayoutManager(context)
    }




    private fun showSales(categories: List<String>, sales: HashMap<String, List<Sale>>) {
        stickyAdapter!!.updateData(sales,categories.toMutableList())
    }

    override fun onDelete(sale: Sale?) {
        // The !! throws if the adapter reports a null sale.
        showConfirmDelete(sale!!)
    }

    /**
     * mills is passed to Snackbar as its duration, so it takes Snackbar's LENGTH_ constants or a
     * time in milliseconds.
     */
    fun showConfirmDelete(sale: Sale, mills:Int=Snackbar.LENGTH_LONG) {

        val snackbar = Snackbar.make(requireView().findViewById(R.id.sales_list),
            "Do you want to remove ${sale.quantity} ${sale.item}?", mills)

        snackbar.setAction("Delete"){
            // Delete the sale
            viewModel.deleteSale(sale)

            // Close the Bar
            snackbar.dismiss()
        }

        snackbar.show()
    }


    fun applyPermissions(role: String) {
        // This throws if it is called before onViewCreated has created the adapter.
        salesAdapter!!.applyPermissions(role)
    }

    override fun onEdit(sale: Sale) {
        // update edit sale details
        viewModel.setSaleId(sale.id)
        // postValue delivers true on the main thread later, after setSaleId has already run.
        viewModel.isEditing.postValue(true)
    }


    /**
     * Example: sales dated "b", "a", "b" with ids 1, 2, 3 give {"b": [3, 1], "a": [2]}; the
     * LinkedHashMap keeps the sections in that order.
     */
    private fun getSortedSales(sales:List<Sale>):HashMap<String, List<Sale>>{
        val salesGroup= LinkedHashMap<String, List<Sale>>()

        getSections(sales).forEach {
            date->
            salesGroup[date] = getSectionData( sales,
                date)

        }

        return salesGroup
    }
    private fun getSections(sales:List<Sale>):List<String>{

        var dates= mutableListOf<String>()

        sales.forEach {
                sale ->
            if (!dates.contains(sale.date)){
                dates.add(sale.date)
            }
        }
        // Sort the dates in desc
        dates.sortWith { a, b ->
            b.compareTo(a)
        }
        return dates
    }

    /**
     * Each call scans the whole list, so grouping costs sections times sales.
     */
    private fun getSectionData(sales:List<Sale>,date:String):List<Sale>{

        val salesData = mutableListOf<Sale>()
        sales.forEach {
                entry ->
            if (entry.date == date){
                salesData.add(entry)
            }
        }
        // Sort the entries by ids in desc
        salesData.sortWith { a, b ->
            b.id.compareTo(a.id)
        }

        return salesData
    }
}
