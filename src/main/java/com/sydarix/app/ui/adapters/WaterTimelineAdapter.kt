/*
 * Builds a timeline from a date of birth, with one sticky-header section per week and one row per
 * day. Each row shows that day's water entries and can expand to list them. DateUtils.getTimeLine
 * supplies the map from week to day indices, and its week keys, sorted ascending, give the section
 * order. updateData supplies entries keyed by age in days (week * 7 + day index). Each row bind
 * builds a nested WaterRecyclerViewAdapter with the listener and the current role. Only one row
 * stays expanded, tracked by selectedItem, and tapping a week header opens a week picker that
 * scrolls to the chosen week.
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
import com.sydarix.app.data.models.Water
import com.sydarix.app.fragments.water.WaterFragment
import com.sydarix.app.ui.components.WeekPickerDialogFragment
import com.sydarix.app.utils.DateUtils
import net.cachapa.expandablelayout.ExpandableLayout
import org.zakariya.stickyheaders.SectioningAdapter

/**
 * Marks selectedItem as having no expanded row. This constant is separate from the one in
 * WaterRecyclerViewAdapter.
 */
private const val UNSELECTED = -1

class WaterTimelineAdapter(private val dateOfBirth: String, private val listener: WaterFragment.OnWaterItemInteraction, private val mRecyclerView: RecyclerView, private val weekFragmentManager: FragmentManager, closeDate: String? = null) : SectioningAdapter() {

    /**
     * Maps a week number to the day indices in that week. Those indices decide the day number, the
     * date and the top or bottom background of each row.
     */
    private var mTimeline: Map<Int, List<Int>> = DateUtils.getTimeLine(dateOfBirth, closeDate)
    /**
     * Holds entries keyed by age in days. It stays empty until updateData, so at first every row
     * shows as having no entries.
     */
    private var mWaters:Map<Int, List<Water>> = HashMap()
    /**
     * Week keys in ascending order: section index i shows week mCategories[i].
     */
    private var mCategories: List<Int> = ArrayList(mTimeline.keys).sortedWith(Comparator { t1, t2 -> t1.compareTo(t2) })
    /**
     * Adapter position of the expanded day row, shared by all ItemViewHolders, or -1 when no row
     * is open.
     */
    private var selectedItem = UNSELECTED
    private var role:String = "Guest"

    override fun onCreateGhostHeaderViewHolder(parent: ViewGroup): GhostHeaderViewHolder {
        val v = View(parent.context)
        v.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        return GhostHeaderViewHolder(v)
    }

    override fun getNumberOfSections(): Int {
        return mCategories.size
    }

    override fun doesSectionHaveHeader(sectionIndex: Int): Boolean {
        return true
    }

    override fun getNumberOfItemsInSection(sectionIndex: Int): Int {
        val mWeek = mCategories[sectionIndex]
        // The throw fires only if mTimeline lacks a week listed in mCategories. Because both are
        // built from the same map, that does not happen.
        return mTimeline[mWeek]?.size ?: throw IllegalStateException("")
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup, headerType: Int): SectioningAdapter.HeaderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.timeline_section_header, parent, false)

        return HeaderViewHolder(view)
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, itemType: Int): SectioningAdapter.ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_timeline_item, parent, false)

        return ItemViewHolder(view)
    }

    override fun onBindHeaderViewHolder(viewHolder: SectioningAdapter.HeaderViewHolder, sectionIndex: Int, headerType: Int) {
        val header = viewHolder as HeaderViewHolder
        // The title shows the week number through the age_week format. The second text shows the
        // date that DateUtils.dateFromAge returns for that week.
        header.titleTextView.text = header.titleTextView.context.getString(R.string.age_week, mCategories[sectionIndex])
        header.totalTextView.text = DateUtils.dateFromAge(dateOfBirth,mCategories[sectionIndex])

        // The chosen week is forced non-null with !!, then goToWeek scrolls to it and the dialog
        // closes.
        header.titleTextView.setOnClickListener {
            val picker = WeekPickerDialogFragment.newInstance(sectionIndex, dateOfBirth)
            picker.setWeekSelectedListener(object : WeekPickerDialogFragment.OnListFragmentInteractionListener {
                override fun onGoToWeek(week: Int?) {
                    goToWeek(week!!)
                    picker.dismiss()
                }
            })
            picker.show(weekFragmentManager, "week_picker")
        }
    }

    override fun onBindItemViewHolder(viewHolder: SectioningAdapter.ItemViewHolder, sectionIndex: Int, itemIndex: Int, itemType: Int) {
        val holder = viewHolder as ItemViewHolder
        holder.bind(sectionIndex,itemIndex)
    }

    inner class HeaderViewHolder(itemView: View) : SectioningAdapter.HeaderViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.week_age_text)
        val totalTextView: TextView = itemView.findViewById(R.id.week_header_date)
    }

    inner class ItemViewHolder(internal val mView: View) : SectioningAdapter.ItemViewHolder(mView) {
        private val mWaterTextView: TextView = mView.findViewById(R.id.total_quantity_textView)
        private val mDayTextView: TextView = mView.findViewById(R.id.day_textView)
        private val mDateTextView: TextView = mView.findViewById(R.id.date_textView)
        private val mItemContainerView: View = mView.findViewById(R.id.section_item_container)
        private val mAverageView:TextView = mView.findViewById(R.id.weight_aim_text)
        private val expandablePaned: ExpandableLayout = mView.findViewById(R.id.details_expansion)
        private val errorMessage:TextView = mView.findViewById(R.id.empty_message_text)
        private val mNewEntry:ImageButton = mView.findViewById(R.id.new_entry)
        private val itemsList:RecyclerView = mView.findViewById(R.id.items_list)
        private val totalLayout:LinearLayout = mView.findViewById(R.id.total_layout)
        private val totalView:TextView = mView.findViewById(R.id.timeline_item_total)
        private val itemsLayout:LinearLayout = mView.findViewById(R.id.timeline_items_layout)
        internal var mItem:Int = 0

        override fun toString(): String {
            return super.toString() + " '" + mWaterTextView.text + "'"
        }

        /**
         * Plain sum of quantity over the day's entries. It is shown only when the list has
         * entries.
         */
        private fun getTotalQuantity(mItems: List<Water>): Float {
            var total:Float = 0f
            for (w in mItems)
                total += w.quantity
            return total
        }

        /**
         * Sums each entry's getAverage() and multiplies the total by 1000 for the avg_ml text. An
         * empty list gives 0.
         */
        private fun getAverage(mItems: List<Water>): Float {
            var total:Float = 0f
            for (w in mItems)
                total += w.getAverage()
            return total * 1000f
        }

        fun bind(section:Int, position:Int) {

            // mItem is the day index inside the week. It is read from the timeline list rather
            // than taken to equal position.
            mItem = mTimeline[mCategories[section]]?.get(position) ?: throw IllegalStateException("")

            val today = DateUtils.ageDaysFromDate(dateOfBirth, DateUtils.today())
            // Age in days for this row. For example, week 3 with day index 2 gives day 23, which
            // is labelled day 24 because the label adds 1.
            val day = mCategories[section] * 7 + mItem
            val mDate: String = DateUtils.rawDateFromAgeDays(dateOfBirth,day)
            val mWaterList:List<Water> = (mWaters[day]?: ArrayList())
            val waterAverage: Float = getAverage(mWaterList)

            // With duration 0, restoring the expanded state makes a rebound or recycled row jump
            // straight to open or shut instead of animating. Duration 300 is put back for later
            // taps.
            expandablePaned.duration = 0
            expandablePaned.isExpanded = selectedItem == adapterPosition
            expandablePaned.duration = 300

            mDayTextView.text = mView.context.getString(R.string.day_number_string, (day+1).toString())
            mWaterTextView.text = mView.context.getString(R.string.avg_ml, waterAverage)
            mAverageView.text = mView.context.getString(R.string.aim_ml, 0f)

            if (mWaterList.isNotEmpty()) {
                totalView.text = getTotalQuantity(mWaterList).toString() + " Ltr"
                itemsLayout.visibility = View.VISIBLE

                // The total row appears only with two or more entries. A single entry hides it.
                if (mWaterList.size > 1)
                    totalLayout.visibility = View.VISIBLE
                else totalLayout.visibility = View.GONE
            } else {
                itemsLayout.visibility = View.GONE
            }

            // The New entry button passes this day's raw date string to the listener's onAdd.
            mNewEntry.setOnClickListener {
                listener.onAdd(mDate)
            }

            errorMessage.visibility = if (mWaterList.isNotEmpty()) View.GONE else View.VISIBLE

            // Each bind makes a new layout manager and a new nested adapter over this day's list,
            // with the current role applied. This is how a role from applyPermissions reaches the
            // nested rows, through the rebind it triggers.
            with(itemsList) {
                layoutManager = LinearLayoutManager(mView.context)
                adapter = WaterRecyclerViewAdapter(mWaterList, listener, this).also { it.applyPermissions(role) }
            }

            if (day > today)
                mItemContainerView.setOnClickListener {
                    Toast.makeText(mItemContainerView.context, "This day has not reached", Toast.LENGTH_SHORT).show()
                }
            else {
                mItemContainerView.setOnClickListener {
                    if (expandablePaned.isExpanded)
                        expandablePaned.collapse()
                    else
                        expandablePaned.expand()
                }
            }

            // Today's row is found by comparing this day's raw date string with DateUtils.today(),
            // so it matches only when both strings are identical. A match adds the today suffix
            // and orange text.
            if (mDate == DateUtils.today()) {
                mDateTextView.text = DateUtils.getDateFromAge(dateOfBirth, mCategories[section], mItem) + " - " + mView.context.getString(R.string.today)
                mDateTextView.setTextColor(ContextCompat.getColor(mDateTextView.context,R.color.colorOrange))
            }
            else {
                mDateTextView.text = DateUtils.getDateFromAge(dateOfBirth, mCategories[section], mItem)
                mDateTextView.setTextColor(ContextCompat.getColor(mDateTextView.context,R.color.textGray))
            }

            // Day index 0 gets the rounded top background and index 6 the rounded bottom one.
            // Every other index gets the plain background.
            mItemContainerView.setBackgroundResource(when (mItem) {
                0 -> R.drawable.section_top_background
                6 -> R.drawable.section_bottom_background
                else -> R.drawable.section_background
            })

            // Future rows in the current week dim to 0.7. Future rows in later weeks take getFade
            // by day index, so index 2 gives 0.3. Past days and today stay at 1.
            if (day > today) {
                if (DateUtils.ageWeeksFromDate(dateOfBirth) == mCategories[section]) {
                    mView.alpha = 0.7f
                }
                else
                    mView.alpha = getFade(mItem)
            }
            else
                mView.alpha = 1f

            // This is the last click listener set in bind, so it is the one the container keeps.
            // Future days show a toast. Other days collapse the recorded expanded row, then clear
            // the selection if this row was the open one, or expand this row.
            if (day > today)
                mItemContainerView.setOnClickListener {
                    Toast.makeText(mItemContainerView.context, "This day has not reached", Toast.LENGTH_SHORT).show()
                }
            else {
                mItemContainerView.setOnClickListener {
                    (mRecyclerView.findViewHolderForAdapterPosition(selectedItem) as ItemViewHolder?)?.collapse()
                    if (adapterPosition == selectedItem)
                        selectedItem = UNSELECTED
                    else
                        expand()
                }
            }
        }

        fun expand() {
            expandablePaned.expand()
            // Storing the position lets the next tap on another row find and collapse this one.
            selectedItem = adapterPosition
        }

        fun collapse() {
            expandablePaned.collapse()
        }
    }

    /**
     * Returns the section index showing the given week, and falls back to 0, the first section,
     * when no section matches. For example, weeks [0,1,2] with week 2 give 2, and with week 9 give
     * 0.
     */
    private fun getWeekPosition(week:Int):Int {
        var position:Int = 0
        for (i in mCategories.indices)
            if (mCategories[i] == week)
                position = i
        return position
    }

    // Future days fade more the later they fall in the week
    private fun getFade(day:Int):Float {
        // Day index 0 gives 0.55, falling to 0.15 at index 3. Index 4 and every higher index share
        // 0.07.
        return when (day) {
            0 -> 0.55f
            1 -> 0.4f
            2 -> 0.3f
            3 -> 0.15f
            else ->
                0.07f
        }
    }

    /**
     * Rebinds every section, so each row rebuilds its nested list from the new map. selectedItem
     * is left unchanged.
     */
    fun updateData(waters:Map<Int, List<Water>>) {
        mWaters = waters
        notifyAllSectionsDataSetChanged()
    }

    /**
     * Defaults to the current age in weeks. It jumps to that week's section header without a
     * smooth scroll.
     */
    fun goToWeek(week:Int = DateUtils.ageWeeksFromDate(dateOfBirth)) {
        val position = getWeekPosition(week)
        mRecyclerView.scrollToPosition(getAdapterPositionForSectionHeader(position))
    }

    /**
     * Stores the role for the next binds and rebinds everything, so each nested adapter is built
     * with it.
     */
    fun applyPermissions(mRole:String) {
        role = mRole
        notifyDataSetChanged()
    }

}
