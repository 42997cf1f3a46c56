/*
 * Builds a timeline with one sticky-header section per week since the date of birth and one row
 * per day. Each row shows the day's average weight next to a daily target for batchType. The map
 * from week to day indices, from DateUtils.getTimeLine, fixes the sections and rows. updateData
 * supplies weights keyed by age in days, and every row bind builds a nested
 * WeightRecyclerViewAdapter over that day's entries with the current role. selectedItem marks the
 * single expanded row for all item holders, and a header tap opens a week picker that scrolls
 * through goToWeek.
 */
package com.sydarix.app.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sydarix.app.R
import com.sydarix.app.data.models.Weight
import com.sydarix.app.fragments.weight.WeightFragment
import com.sydarix.app.ui.components.WeekPickerDialogFragment
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.utils.Standards

import net.cachapa.expandablelayout.ExpandableLayout

import org.zakariya.stickyheaders.SectioningAdapter

private const val UNSELECTED = -1

class WeightTimelineAdapter(
    val dateOfBirth: String,
    val listener: WeightFragment.OnWeightItemInteraction,
    val mRecyclerView: RecyclerView,
    val weekFragmentManager: FragmentManager,
    closeDate: String? = null,
    private val batchType: String
) : SectioningAdapter() {

    /**
     * Maps a week number to the day indices in that week. Those indices pick each row's day
     * number, date and top or bottom background.
     */
    private var mTimeLine: Map<Int, List<Int>> = DateUtils.getTimeLine(dateOfBirth, closeDate)
    /**
     * Sorted week keys: section index i is week mCategories[i].
     */
    private var mCategories: List<Int> = mTimeLine.keys.toList().sortedBy { it }
    /**
     * Holds weights keyed by age in days. It stays empty until updateData, so at first every row
     * shows no entries and an average of 0.
     */
    private var mWeights: Map<Int, List<Weight>> = HashMap()
    private var role: String = "Guest"
    /**
     * Adapter position of the expanded day row, or -1 when no row is open. It is public and shared
     * by every ItemViewHolder.
     */
    var selectedItem = UNSELECTED

    override fun getNumberOfSections(): Int {
        return mCategories.size
    }

    override fun getNumberOfItemsInSection(sectionIndex: Int): Int {
        // error("") throws only if a listed week is missing from mTimeLine. That does not happen
        // while both come from the same map.
        return (mTimeLine[mCategories[sectionIndex]] ?: error("")).size
    }

    override fun doesSectionHaveHeader(sectionIndex: Int): Boolean {
        return true
    }

    /**
     * parent is declared nullable and forced with !!, so a null parent throws.
     */
    override fun onCreateHeaderViewHolder(parent: ViewGroup?, headerType: Int): SectioningAdapter.HeaderViewHolder {
        return HeaderViewHolder(
            LayoutInflater.from(parent!!.context)
                .inflate(R.layout.timeline_section_header, parent, false)
        )
    }

    override fun onCreateItemViewHolder(parent: ViewGroup?, itemType: Int): SectioningAdapter.ItemViewHolder {
        return ItemViewHolder(
            LayoutInflater.from(parent!!.context)
                .inflate(R.layout.fragment_timeline_item, parent, false)
        )
    }

    override fun onCreateGhostHeaderViewHolder(parent: ViewGroup): SectioningAdapter.GhostHeaderViewHolder {
        return SectioningAdapter.GhostHeaderViewHolder(
            View(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            })
    }

    override fun onBindHeaderViewHolder(
        viewHolder: SectioningAdapter.HeaderViewHolder?,
        sectionIndex: Int,
        headerType: Int
    ) {
        // The holder is cast to a nullable type, and the following !! throws if the library passes
        // null.
        val holder = viewHolder as HeaderViewHolder?
        holder!!.titleTextView.text =
            holder.titleTextView.context.getString(R.string.age_week, mCategories[sectionIndex])
        holder.totalTextView.text =
            DateUtils.dateFromAge(dateOfBirth, mCategories[sectionIndex])

        // Tapping the week title opens a picker. The picked week is forced non-null, then goToWeek
        // scrolls to it and the dialog closes.
        holder.titleTextView.setOnClickListener {
            val weekDialog = WeekPickerDialogFragment.newInstance(sectionIndex, dateOfBirth)
            weekDialog.setWeekSelectedListener(object :
                WeekPickerDialogFragment.OnListFragmentInteractionListener {
                override fun onGoToWeek(week: Int?) {
                    goToWeek(week!!)
                    weekDialog.dismiss()
                }
            })
            weekDialog.show(weekFragmentManager, "week_picker")
        }
    }

    override fun onBindItemViewHolder(
        viewHolder: SectioningAdapter.ItemViewHolder?,
        sectionIndex: Int,
        itemIndex: Int,
        itemType: Int
    ) {
        val holder = viewHolder as ItemViewHolder?
        holder!!.bind(sectionIndex, itemIndex)
    }

    fun updateData(weights: Map<Int, List<Weight>>) {
        mWeights = weights
        this.notifyAllSectionsDataSetChanged()
    }

    /**
     * Defaults to the current age in weeks. The header position comes from the library's lookup
     * for the section index.
     */
    fun goToWeek(week: Int = DateUtils.ageWeeksFromDate(dateOfBirth)) {
        val position = getWeekPosition(week)
        mRecyclerView.scrollToPosition(getAdapterPositionForSectionHeader(position))
    }

    /**
     * Rebinds all rows, so each new nested adapter is built with this role.
     */
    fun applyPermissions(mRole: String) {
        role = mRole
        notifyDataSetChanged()
    }

    /**
     * Searches for the section showing the given week and falls back to 0 when no section matches.
     * For example, weeks [0,1,2] with week 5 scroll to week 0.
     */
    private fun getWeekPosition(week: Int): Int {
        var position = 0
        for (index in 0 until mCategories.size) {
            if (mCategories[index] == week) {
                position = index
            }
        }
        return position
    }

    /**
     * Returns the mean weight times 1000, so entries of 1.2 and 1.4 give 1300. An empty day gives
     * 0 instead of dividing by zero.
     */
    private fun getAverageWeight(mItems: List<Weight>): Float {
        var totalQuantity = 0f
        for (weight in mItems) totalQuantity += weight.weight
        return (if (mItems.isNotEmpty()) totalQuantity / mItems.size else 0f) * 1000
    }

    // Upcoming days fade out more the later they fall in the week
    private fun getFade(day: Int): Float {
        // Day index 0 gives 0.55, falling to 0.15 at index 3. Every later index gives 0.07.
        return when (day) {
            0 -> 0.55f
            1 -> 0.4f
            2 -> 0.3f
            3 -> 0.15f
            else -> 0.07f
        }
    }

    inner class HeaderViewHolder(itemView: View) :
        SectioningAdapter.HeaderViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.week_age_text)
        val totalTextView: TextView = itemView.findViewById(R.id.week_header_date)
    }

    inner class ItemViewHolder(internal val mView: View) : SectioningAdapter.ItemViewHolder(mView) {
        private val mWeightTextView: TextView = mView.findViewById(R.id.total_quantity_textView)
        private val mDayTextView: TextView = mView.findViewById(R.id.day_textView)
        private val mDateTextView: TextView = mView.findViewById(R.id.date_textView)
        val mItemContainerView: View = mView.findViewById(R.id.section_item_container)
        private val mAimText: TextView = mView.findViewById(R.id.weight_aim_text)
        val expandablePaned: ExpandableLayout = mView.findViewById(R.id.details_expansion)

        private val errorMessage: TextView = mView.findViewById(R.id.empty_message_text)
        private val mNewEntry: ImageButton = mView.findViewById(R.id.new_entry)
        private val itemsList: RecyclerView = mView.findViewById(R.id.items_list)
        private val itemsLayout: LinearLayout = mView.findViewById(R.id.timeline_items_layout)

        internal var mItem: Int = 0
        override fun toString(): String {
            return super.toString() + " '" + mWeightTextView.text + "'"
        }

        fun bind(section: Int, position: Int) {
            // mItem is the day index within the week, read from the timeline list rather than
            // taken as the position itself.
            mItem = (mTimeLine[mCategories[section]] ?: error(""))[position]
            val averageWeight: Float
            val ageDays = DateUtils.ageDaysFromDate(dateOfBirth, DateUtils.today())
            // Age in days for this row. For example, week 2 with day index 5 gives 19, which is
            // labelled Day 20.
            val day: Int = mCategories[section] * 7 + mItem
            val date: String = DateUtils.rawDateFromAgeDays(dateOfBirth, day)

            val weights: List<Weight> = (mWeights[day] ?: ArrayList())
            averageWeight = getAverageWeight(weights)

            // The target for this age day and batchType, printed with no decimals in the aim text.
            val weightInfo = Standards.getDailyWeightTarget(day, batchType)

            // With duration 0, restoring the expanded state makes a rebound row snap open or shut
            // without animating. Duration 300 is put back for taps.
            expandablePaned.setDuration(0)
            expandablePaned.isExpanded = selectedItem == adapterPosition
            expandablePaned.setDuration(300)

            mDayTextView.text = "Day ${day + 1}"
            mWeightTextView.text = String.format("Avg %.0f %s", averageWeight, "gm")
            mAimText.text = String.format("Aim %.0f %s", weightInfo, "gm")

            if (weights.isNotEmpty()) itemsLayout.visibility = View.VISIBLE
            else itemsLayout.visibility = View.GONE

            mNewEntry.setOnClickListener {
                listener.onAdd(date)
            }

            errorMessage.visibility = if (weights.isNotEmpty()) View.GONE else View.VISIBLE
            // Each bind makes a new layout manager and a new nested adapter, and applies the role
            // before the adapter is attached.
            itemsList.layoutManager = LinearLayoutManager(mView.context)
            val itemsAdapter = WeightRecyclerViewAdapter(weights, listener, itemsList)
            itemsAdapter.applyPermissions(role)
            itemsList.adapter = itemsAdapter

            if (day > ageDays) mItemContainerView.setOnClickListener {
                Toast.makeText(
                    mItemContainerView.context,
                    "This day has not reached",
                    Toast.LENGTH_SHORT
                ).show()
            }
            else mItemContainerView.setOnClickListener {
                if (expandablePaned.isExpanded) expandablePaned.collapse() else expandablePaned.expand()
            }

            // Today is found by comparing date strings, so the row matches only when
            // rawDateFromAgeDays and today() return identical text. Today's row gets a suffix and
            // orange text.
            if (date == DateUtils.today()) {
                mDateTextView.text =
                    DateUtils.getDateFromAge(dateOfBirth, mCategories[section], mItem) +
                            " - " + mView.context.getString(R.string.today)
                mDateTextView.setTextColor(ContextCompat.getColor(mDateTextView.context, R.color.colorOrange))
            } else {
                mDateTextView.text =
                    DateUtils.getDateFromAge(dateOfBirth, mCategories[section], mItem)
                mDateTextView.setTextColor(ContextCompat.getColor(mDateTextView.context, R.color.textGray))
            }

            // Index 0 and index 6 get the rounded top and bottom backgrounds of the week block.
            mItemContainerView.setBackgroundResource(
                when {
                    mItem == 0 -> R.drawable.section_top_background
                    mItem == 6 -> R.drawable.section_bottom_background
                    else -> R.drawable.section_background
                }
            )

            // Future days in the current week dim to 0.7. Future days in later weeks fade by day
            // index through getFade. Past days and today are fully opaque.
            if (day > ageDays) {
                val weekAge = DateUtils.ageWeeksFromDate(dateOfBirth)
                if (weekAge == mCategories[section]) mView.alpha = 0.7f
                else mView.alpha = getFade(mItem)
            } else {
                mView.alpha = 1f
            }

            // This is the last click listener set in bind, so it is the one the container keeps.
            // Future days show a toast. Other days collapse the recorded expanded row, then clear
            // the selection if this row was the open one, or expand this row.
            if (day > ageDays) {
                mItemContainerView.setOnClickListener {
                    Toast.makeText(
                        mItemContainerView.context,
                        "This day has not reached",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                mItemContainerView.setOnClickListener {
                    (mRecyclerView.findViewHolderForAdapterPosition(selectedItem) as ItemViewHolder?)?.collapse()
                    if (adapterPosition == selectedItem) selectedItem = UNSELECTED
                    else expand()
                }
            }
        }

        fun expand() {
            expandablePaned.expand()
            // Storing the position lets the next tap on a different row find and collapse this
            // one.
            selectedItem = adapterPosition
        }

        fun collapse() {
            expandablePaned.collapse()
        }
    }
}
