/*
 * Shows expenses in a RecyclerView fed by an ExpensesViewModel shared at activity level, and sends
 * the list's edit and delete actions back to that model. onCreate gets the model; onViewCreated
 * builds the adapters and then observes three LiveData streams. The latest mode value decides
 * whether the full list or the filtered list reaches the recycler adapter. A delete runs only
 * after the user confirms it in a Snackbar.
 */
package com.sydarix.app.fragments.expenses

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.sydarix.app.R
import com.sydarix.app.data.models.Expense
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.ui.ExpensesListContract
import com.sydarix.app.ui.adapters.ExpensesRecyclerAdapter
import com.sydarix.app.ui.adapters.ExpensesStickyHeaderAdapter
import com.sydarix.app.viewmodels.ExpensesViewModel
import com.sydarix.app.viewmodels.ViewModelFactory

import java.util.ArrayList
import java.util.HashMap

class ExpensesListFragment: BaseFragment(), ExpensesListContract.View.ExpenseItemInteraction{

    private var mAdapter: ExpensesStickyHeaderAdapter? = null
    private var expensesAdapter: ExpensesRecyclerAdapter? = null
    private val mSortedExpenses = linkedMapOf<String, List<Expense>>()
    private val categories = mutableListOf<String>()
    /**
     * Set only by the mode observer; the list observers compare it with "all" and "filter", so any
     * other value makes both of them drop updates.
     */
    private var mode = "all"

    companion object {
        fun newInstance() = ExpensesListFragment()
    }

    private lateinit var viewModel: ExpensesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity rather than the fragment, so other fragments of the same activity
        // get the same model instance.
        viewModel = ViewModelProvider(
            requireActivity(),
            ViewModelFactory.ExpensesViewModelFactory(RepositoryUtils.getExpensesLiveRepo(context), RepositoryUtils.getBatchRepo(context))
        )[ExpensesViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_expenses_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()
        // A mode change alone does not refill the adapter; the list keeps whatever a stream last
        // delivered while its mode matched.
        viewModel.expenses.observe(viewLifecycleOwner) { expenses ->
            expenses?.let {
                if (mode == "all") {
                    expensesAdapter?.updateData(expenses)
                }
            }
        }
        viewModel.filteredExpenses.observe(viewLifecycleOwner) { expenses ->
            expenses?.let {
                if (mode == "filter") {
                    expensesAdapter?.updateData(expenses)
                }
            }
        }
        viewModel.mode.observe(viewLifecycleOwner) {
            mode = it
        }
    }

    private fun showCategorisedExpenses(expenses: List<Expense>) {
        //setup expenses listing
        getSortedExpenses(expenses)?.let {
            // The !! throws if this runs before initRecyclerView has created the adapter.
            mAdapter!!.updateData(it, ArrayList(it.keys))
        }
    }

    fun showConfirmDelete(expense: Expense){
        // Nothing is deleted unless Delete is tapped before the long duration runs out.
        val snackbar = Snackbar.make(requireView().findViewById<RecyclerView>(R.id.expenses_list), "Do you want to remove ${expense.description}?", Snackbar.LENGTH_LONG)
        snackbar.setAction("Delete") {
            viewModel.deleteExpense(expense)
            snackbar.dismiss()
        }
        snackbar.show()
    }

    fun applyPermissions(role: String) {
        expensesAdapter?.applyPermissions(role)
    }

    override fun onDelete(expense: Expense) {
        showConfirmDelete(expense)
    }

    override fun onEdit(expense: Expense) {
        // The id is set before the flag is posted; postValue hands the flag to observers later on
        // the main thread.
        viewModel.setExpenseId(expense.id)
        viewModel.isEditing.postValue(true)
    }

    /**
     * Groups expenses by date string, with keys in descending order and each group sorted by
     * description. Example: dates "a", "b", "a" give keys "b", "a", and key "a" holds two items. A
     * null input gives null and an empty list gives an empty map.
     */
    private fun getSortedExpenses(expenses: List<Expense>?): HashMap<String, List<Expense>>? {
        return if (expenses != null) {
            val map = linkedMapOf<String, List<Expense>>()
            val sections = getSections(expenses)
            for (key in sections) {
                map[key] = getSectionData(expenses, key)
            }
            map
        } else {
            null
        }
    }

    private fun getSections(expenses: List<Expense>): List<String> {
        val sections = mutableListOf<String>()
        for (bird in expenses) {
            if (!sections.contains(bird.date)) {
                sections.add(bird.date)
            }
        }
        // The arguments are swapped, so the sort is descending and lexical; dates come out newest
        // first only if their format sorts that way.
        sections.sortWith { s, t1 -> t1.compareTo(s) }
        return sections
    }

    /**
     * Each key rescans the whole list, so grouping costs sections times expenses comparisons.
     */
    private fun getSectionData(expenses: List<Expense>, key: String): List<Expense> {
        val data = mutableListOf<Expense>()
        for (bird in expenses) {
            if (bird.date == key) {
                data.add(bird)
            }
        }
        data.sortWith { o1, o2 -> o1.description.compareTo(o2.description) }
        return data
    }

    private fun initRecyclerView(){
        // Must run after the view exists, because requireView throws otherwise; both adapters
        // receive the same RecyclerView, but only expensesAdapter is attached to it.
        mAdapter = ExpensesStickyHeaderAdapter(mSortedExpenses, categories, this, requireView().findViewById(R.id.expenses_list))
        expensesAdapter =
            ExpensesRecyclerAdapter(mutableListOf(), this, requireView().findViewById(R.id.expenses_list))
        requireView().findViewById<RecyclerView>(R.id.expenses_list).adapter = expensesAdapter
        requireView().findViewById<RecyclerView>(R.id.expenses_list).layoutManager = LinearLayoutManager(context)
    }

}
