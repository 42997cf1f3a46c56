/*
 * Shows an expandable form for recording a new feeding entry or editing a loaded one. The form
 * reads from and writes to a FeedsViewModel scoped to the activity. Observers push the picked
 * date, the open state, a loaded entry and the current batch id into the form. Save runs
 * isFormValid, which rebuilds the feeds field, before handing that entry to the view model and
 * clearing the form. Discard only clears the form.
 */
package com.sydarix.app.fragments.feeds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.sydarix.app.R
import com.sydarix.app.data.models.Feeds
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.ui.components.DatePickerEditText
import com.sydarix.app.ui.components.FeedingItemEditText
import com.sydarix.app.ui.components.ValidatorEditText
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.utils.KeyBoard
import com.sydarix.app.utils.Validator
import com.sydarix.app.viewmodels.FeedsViewModel
import com.sydarix.app.viewmodels.ViewModelFactory
import java.util.UUID
import net.cachapa.expandablelayout.ExpandableLayout

class FeedingFormFragment : BaseFragment() {

    private var panel: ExpandableLayout? = null
    /**
     * Holds the entry being edited, or the one just built by isFormValid; null means the next save
     * creates a new entry. showFeeds sets it and clearInputs resets it.
     */
    private var feeds: Feeds? = null
    /**
     * Latest value from viewModel.batchId; it is used only when a new entry is created.
     */
    private var mBatchId: String? = null
    /**
     * Read from the activity intent extra "batch_count", and 0 when the extra is absent.
     */
    private var mBatchCount: Int = 0
    private lateinit var viewModel: FeedsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val feedsRepo = RepositoryUtils.getFeedsRepo(requireContext())
        val batchRepo = RepositoryUtils.getBatchRepo(requireContext())
        val factory = ViewModelFactory.FeedsViewModelFactory(feedsRepo, batchRepo)
        // Scoping to the activity gives this fragment the same FeedsViewModel instance as any
        // other fragment in that activity that asks for it this way.
        viewModel = ViewModelProvider(requireActivity(), factory)[FeedsViewModel::class.java]
        mBatchCount = requireActivity().intent.getIntExtra("batch_count", 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_feeding_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        panel = view.findViewById(R.id.feeds_form_panel)
        val dateLabel = requireView().findViewById<TextInputLayout>(R.id.feeds_label_date)
        dateLabel.markRequired()

        val countLabel = requireView().findViewById<TextInputLayout>(R.id.feeds_label_count)
        countLabel.markRequired()

        // Must run here or later, because it looks up views through requireView().
        prepareValidation()

        val saveBtn = requireView().findViewById<Button>(R.id.feeds_save)
        saveBtn.setOnClickListener { save() }
        val discardBtn = requireView().findViewById<Button>(R.id.feeds_discard)
        discardBtn.setOnClickListener { discard() }

        // A date chosen elsewhere reaches the form through mDate and is written into the date
        // field.
        viewModel.mDate.observe(viewLifecycleOwner) { date ->
            val et = requireView().findViewById<DatePickerEditText>(R.id.feeds_input_date)
            et.setText(date)
        }

        viewModel.isFormOpen.observe(viewLifecycleOwner) { open ->
            toggleExpansion(open)
        }

        // A null feed is ignored, so clearing it in the view model does not blank the form here;
        // clearInputs handles that.
        viewModel.feed.observe(viewLifecycleOwner) { feeds ->
            if (feeds != null) showFeeds(feeds)
        }

        viewModel.batchId.observe(viewLifecycleOwner) {batchId ->
            mBatchId = batchId
        }

        // A non-null id expands the panel and null collapses it. Because clearInputs sets the id
        // to null, both save and discard collapse the form. If this and isFormOpen both emit, the
        // later emission decides the panel state.
        viewModel.feedsId.observe(viewLifecycleOwner) {
            toggleExpansion(it != null)
        }
    }

    private fun prepareValidation(){

        val dateInput = requireView().findViewById<DatePickerEditText>(R.id.feeds_input_date)
        // The date field reports its own validation errors through this listener, and the listener
        // shows them on the date label.
        dateInput.setOnErrorListener(object : ValidatorEditText.ErrorListener{
            override fun onShowError(error: String) {
                val dateLabel = requireView().findViewById<TextInputLayout>(R.id.feeds_label_date)
                dateLabel.error = error
            }
            override fun onRemoveError() {
                val dateLabel = requireView().findViewById<TextInputLayout>(R.id.feeds_label_date)
                dateLabel.error = null
            }
        })

        val countInput = requireView().findViewById<TextInputEditText>(R.id.feeds_input_count)
        // The quantity error is cleared only when the field gains focus; isFormValid sets it again
        // on the next failed save.
        countInput.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val dateLabel = requireView().findViewById<TextInputLayout>(R.id.feeds_label_count)
                dateLabel.error = null
            }
        }

        val itemInput = requireView().findViewById<FeedingItemEditText>(R.id.feeds_input_item)
        itemInput.setFragmentManager(requireActivity().supportFragmentManager)
    }

    /**
     * The form is valid when the date field's own isValid holds and the count passes
     * isValidNumber. As a side effect, it rebuilds feeds only when the form is valid. For example,
     * a valid date with count "abc" sets "Please add quantity" and returns false, leaving feeds
     * untouched.
     */
    private fun isFormValid(): Boolean {
        val dateEt = requireView().findViewById<DatePickerEditText>(R.id.feeds_input_date)
        val date = dateEt.text!!.toString().trim()
        val countEt = requireView().findViewById<TextInputEditText>(R.id.feeds_input_count)
        val count = countEt.text!!.toString().trim()
        val itemEt = requireView().findViewById<FeedingItemEditText>(R.id.feeds_input_item)
        val item = itemEt.text!!.toString().trim()

        var isValid = dateEt.isValid
        if (!Validator.isValidNumber(count)) {
            val dateLabel = requireView().findViewById<TextInputLayout>(R.id.feeds_label_count)
            dateLabel.error = "Please add quantity"
            isValid = false
        }

        // Item text that fails isValidWord does not block the save; the entry stores "Unknown" as
        // its feed type instead.
        var _item = if (!Validator.isValidWord(item)) "Unknown" else item

        // feeds is only rebuilt when everything is valid. When editing, the loaded entry keeps its
        // id, batch, batch count and creation date, and only the date, quantity, feed type and
        // last-modified date are replaced.
        if (isValid) {
            // Update the entry being edited, or create a new one for the current batch
            feeds = feeds?.copy(date = date, quantity = count.toFloat(), feedType = _item, lastModified = DateUtils.today())
                ?: Feeds(
                    id = UUID.randomUUID().toString(),
                    batchId = mBatchId!!,
                    date = date,
                    quantity = count.toFloat(),
                    feedType = _item,
                    batchCount = mBatchCount,
                    createdAt = DateUtils.today(),
                    lastModified = DateUtils.today()
                )
        }

        return isValid
    }

    private fun save() {
        // feeds!! depends on isFormValid having just set feeds, so these two calls must stay in
        // this order.
        if (!isFormValid()) return
        viewModel.save(feeds!!)
        // Resetting feeds here makes the next save create a fresh entry rather than copy the saved
        // one.
        clearInputs()
    }

    private fun discard() {
        // clearInputs also resets the date in the view model, so this call runs a second time.
        viewModel.setDate(null)
        clearInputs()
    }

    /**
     * Keeping the loaded entry means the next valid save copies it, which preserves its id. The
     * quantity is shown via Float.toString, so 3f appears as "3.0", and isFormValid has to accept
     * that text.
     */
    private fun showFeeds(feeds: Feeds) {
        this.feeds = feeds
        val feedingItemEt = requireView().findViewById<FeedingItemEditText>(R.id.feeds_input_item)
        feedingItemEt.setText(feeds.feedType)

        val dateEt = requireView().findViewById<DatePickerEditText>(R.id.feeds_input_date)
        dateEt.setText(feeds.date)

        val quantityEt = requireView().findViewById<TextInputEditText>(R.id.feeds_input_count)
        quantityEt.setText(feeds.quantity.toString())
    }

    /**
     * Writes straight into the field without updating mDate in the view model.
     */
    fun setDate(date: String) {
        val et = requireView().findViewById<DatePickerEditText>(R.id.feeds_input_date)
        et.setText(date)
    }

    fun toggleExpansion(expand: Boolean) {
        // Expects onViewCreated to have set panel already.
        if (expand) panel!!.expand()
        else panel!!.collapse()
    }

    /**
     * Hides the keyboard, blanks all three inputs and both error labels, then resets the view
     * model date and feeds id. Setting the id to null collapses the panel through the feedsId
     * observer.
     */
    fun clearInputs() {
        feeds = null
        KeyBoard.hideSoftKeyboard(requireActivity())

        val quantityString = requireView().findViewById<TextInputEditText>(R.id.feeds_input_count)
        quantityString.setText(null)

        val feedingItemEt = requireView().findViewById<FeedingItemEditText>(R.id.feeds_input_item)
        feedingItemEt.setText(null)

        val dateEt = requireView().findViewById<DatePickerEditText>(R.id.feeds_input_date)
        dateEt.setText(null)
        val dateLabel = requireView().findViewById<TextInputLayout>(R.id.feeds_label_date)
        dateLabel.error = null

        val countLabel = requireView().findViewById<TextInputLayout>(R.id.feeds_label_count)
        countLabel.error = null

        viewModel.setDate(null)
        viewModel.setFeedsId(null)
    }
}
