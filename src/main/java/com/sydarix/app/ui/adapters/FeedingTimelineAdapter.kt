/*
 * Builds a sticky-header timeline from a birth date: one section per week of age, one row per day.
 * The constructor builds the week list from DateUtils.getTimeLine, and updateData supplies feed
 * entries keyed by day of age. ItemViewHolder.bind turns a section and item into a day number and
 * fills the row: its date, average against target, total, and a nested FeedingRecyclerViewAdapter
 * that lists the entries. Future days are faded and cannot be expanded, and only one past or
 * current day row is expanded at a time through selectedItem. Each week header opens a week
 * picker, which scrolls the list to the chosen week via goToWeek.
 */
package com.sydarix.app.ui.adapters

import android.annotation.SuppressLint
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
import com.sydarix.app.data.models.Feeds
import com.sydarix.app.fragments.feeds.FeedingListFragment
import com.sydarix.app.ui.components.WeekPickerDialogFragment
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.utils.Standards

import net.cachapa.expandablelayout.ExpandableLayout

import org.zakariya.stickyheaders.SectioningAdapter

/**
 * A shared sentinel meaning no day row is expanded; -1 is never an adapter position.
 */
private const val UNSELECTED = -1

/**
 * Sectioned timeline of daily feeding entries, grouped by week of age.
 */
class FeedingTimelineAdapter(
    private val dateOfBirth: String,
    private val listener: FeedingListFragment.OnFeedsItemInteraction,
    private val mRecyclerView: RecyclerView,
    private val weekPickerFragmentManager: FragmentManager,
    closeDate: String? = null,
    private val batchType: String,
) : SectioningAdapter() {
    /**
     * Keyed by week of age; bind reads each list entry as the day within that week. It is built
     * once, and closeDate is used only here.
     */
    private var mTimeline = DateUtils.getTimeLine(dateOfBirth,closeDate)
    /**
     * Keyed by day of age (week * 7 + day within the week); it is empty until updateData, so every
     * row starts with no entries.
     */
    private var mFeeds: Map<Int, List<Feeds>> = HashMap()
    /**
     * Sorted week numbers: section index i shows week mCategories[i].
     */
    private var mCategories = ArrayList(mTimeline.keys.sorted())
    private var role: String = "Guest"
    /**
     * Compared against adapterPosition, so it counts header rows as well as day rows; UNSELECTED
     * when no day is expanded.
     */
    var selectedItem: Int = UNSELECTED




    inner class ItemViewHolder(
        internal val mView: View,
    ) : SectioningAdapter.ItemViewHolder(mView) {
        /**
         * The day within the week taken from the timeline list, not the row's index in the
         * section.
         */
        internal var mItem = 0
        private val mWeightTextView: TextView = mView.findViewById(R.id.total_quantity_textView)
        private val mDayTextView: TextView = mView.findViewById(R.id.day_textView)
        private val mDateTextView: TextView = mView.findViewById(R.id.date_textView)
        val mItemContainerView:View = mView.findViewById(R.id.section_item_container)
        private val expandablePaned: ExpandableLayout = mView.findViewById(R.id.details_expansion)
        private val mAverageTextView: TextView = mView.findViewById(R.id.weight_aim_text)
        private val errorMessage:TextView = mView.findViewById(R.id.empty_message_text)
        private val itemsList:RecyclerView = mView.findViewById(R.id.items_list)
        private val mNewEntry:ImageButton = mView.findViewById(R.id.new_entry)
        private val totalLayout:LinearLayout = mView.findViewById(R.id.total_layout)
        private val totalView:TextView = mView.findViewById(R.id.timeline_item_total)
        private val itemsLayout:LinearLayout = mView.findViewById(R.id.timeline_items_layout)

        override fun toString(): String {
            return super.toString() + " '" + mWeightTextView.text + "'"
        }

        @SuppressLint("SetTextI18n")
        fun bind(section: Int, position: Int) {
            // Throws if the week has no timeline entry; mCategories comes from the same keys, so
            // the week is present.
            mItem = (mTimeline[mCategories[section]] ?: throw IllegalStateException(""))[position]
            val currDate = DateUtils.today()
            // Today's age in days; any day beyond it counts as a future day below.
            val currDateAge = DateUtils.ageDaysFromDate(dateOfBirth,currDate)

            // Day of age for this row: week * 7 + day within the week
            val day = mCategories[section] *7 + mItem
            // Example: for week 2 and mItem 3, day is 17, and today holds that day's raw date,
            // which is used for the today check and for onAdd.
            val today = DateUtils.rawDateFromAgeDays(dateOfBirth,day)
            // A day without entries gets an empty list, so the rest of bind shows the empty state.
            val feeds = mFeeds[day] ?: arrayListOf()
            val average = getAverage(feeds)
            // The daily target depends on both the day of age and the batch type.
            val weightTarget = Standards.getDailyFeedsTarget(day, type = batchType)

            // Duration 0 lets a rebind restore the expanded state without animating; 300 is set
            // back afterwards for user taps.
            expandablePaned.setDuration(0)
            if (selectedItem == adapterPosition) {
                expandablePaned.setExpanded(true)
            } else {
                expandablePaned.setExpanded(false)
            }
            expandablePaned.setDuration(300)

            mDayTextView.text = "Day ${day+1}"
            // Both the average and the aim are shown without decimals.
            mWeightTextView.text = String.format("Avg %.0f %s", average, "gm")
            mAverageTextView.text =
                String.format("Aim %.0f %s", weightTarget, "gm")

            // The entries block shows only when there are entries, and the total line only for two
            // or more; with one entry, the list shows but the total is hidden.
            if (feeds.isNotEmpty()){
                // The total is the plain sum of the quantities, shown in Kg.
                totalView.text = "${getTotalFeeding(feeds)} Kg"
                itemsLayout.visibility = View.VISIBLE
                if (feeds.size > 1){
                    totalLayout.visibility = View.VISIBLE
                } else totalLayout.visibility = View.GONE
            } else itemsLayout.visibility = View.GONE
            // The add button is wired on every row and reports this row's raw date, future days
            // included.
            mNewEntry.setOnClickListener{
                listener.onAdd(today)

            }
            errorMessage.visibility = if (feeds.isNotEmpty()) View.GONE else View.VISIBLE

            // Each bind gives the nested list a new layout manager and adapter with the current
            // role; the list goes in unsorted because updateData is not called.
            itemsList.layoutManager  = LinearLayoutManager(mView.context)
            val feedsAdapter = FeedingRecyclerViewAdapter(feeds, listener, itemsList)
            feedsAdapter.applyPermissions(role)
            itemsList.adapter = feedsAdapter

            // The row matching today's date gets a "today" suffix and orange text, and other rows
            // get gray.
            if (today == DateUtils.today()){
                mDateTextView.text = "${DateUtils.getDateFromAge(dateOfBirth,mCategories[section],mItem)} - ${mView.context.getString(R.string.today)}"
                mDateTextView.setTextColor(ContextCompat.getColor(mDateTextView.context,R.color.colorOrange))
            } else {
                mDateTextView.text = DateUtils.getDateFromAge(dateOfBirth,mCategories[section],mItem)
                mDateTextView.setTextColor(ContextCompat.getColor(mDateTextView.context,R.color.textGray))
            }

            // The first and last days of a week (0 and 6) get the top and bottom backgrounds, and
            // the days between get the middle one.
            mItemContainerView.setBackgroundResource(
                when(mItem){
                    0->R.drawable.section_top_background
                    6->R.drawable.section_bottom_background
                    else ->R.drawable.section_background
                }
            )
            // Future days in the current week get 0.7 alpha; future days in later weeks fade by
            // day within the week through getFade.
            if (day > currDateAge) {
                if (DateUtils.ageWeeksFromDate(dateOfBirth) == mCategories[section]){
                    mView.alpha = 0.7f
                }else {
                    mView.alpha = getFade(mItem)
                }
            } else {
                mView.alpha = 1f
            }
            // Future days only show a toast, while past days and today toggle their details panel.
            if (day > currDateAge) {
                mItemContainerView.setOnClickListener{
                    Toast.makeText(    mItemContainerView.context,
                        "This day has not reached", Toast.LENGTH_SHORT).show()
                }
            } else {
                mItemContainerView.setOnClickListener{
                    // Closes the expanded row if it is on screen; tapping that same row again just
                    // clears the selection, and tapping any other row expands this one.
                    val timelineItem:ItemViewHolder? =
                        mRecyclerView.findViewHolderForAdapterPosition(selectedItem)
                            as ItemViewHolder?
                    timelineItem?.collapse()
                    if (adapterPosition == selectedItem) selectedItem = UNSELECTED
                    else expand()

                }

            }

        }



        /**
         * Records this row as the one expanded row; collapse leaves selectedItem for callers to
         * clear.
         */
        fun expand() {
            expandablePaned.expand()
            selectedItem = adapterPosition
        }

        fun collapse() {
            expandablePaned.collapse()
        }


    }

    inner class HeaderViewHolder(itemView: View) :
        SectioningAdapter.HeaderViewHolder(itemView) {
        val titleTextView: TextView =itemView.findViewById(R.id.week_age_text)
        val totalTextView: TextView =itemView.findViewById(R.id.week_header_date)
    }

    /**
     * The ghost header is an empty view, full width and wrap-content height.
     */
    override fun onCreateGhostHeaderViewHolder(parent: ViewGroup): GhostHeaderViewHolder {
        val view = View(parent.context)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return GhostHeaderViewHolder(view)
    }

    override fun getNumberOfSections(): Int {
        return mCategories.size
    }

    override fun getNumberOfItemsInSection(sectionIndex: Int): Int {
        // Throws if the section's week is missing from the timeline.
        return mTimeline[mCategories[sectionIndex]]?.size ?: throw IllegalStateException("")
    }

    override fun doesSectionHaveHeader(sectionIndex: Int): Boolean {
        return true
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup?, headerType: Int): SectioningAdapter.HeaderViewHolder {
        val inflater = LayoutInflater.from(parent!!.context)
        val view = inflater.inflate(R.layout.timeline_section_header, parent, false)
        return HeaderViewHolder(view)
    }

    override fun onCreateItemViewHolder(parent: ViewGroup?, itemType: Int): SectioningAdapter.ItemViewHolder {
        val inflater = LayoutInflater.from(parent!!.context)
        val view = inflater.inflate(R.layout.fragment_timeline_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindHeaderViewHolder(
        viewHolder: SectioningAdapter.HeaderViewHolder?,
        sectionIndex: Int,
        headerType: Int
    ) {
        val headerHolder: HeaderViewHolder = (viewHolder as HeaderViewHolder?)!!
        // The title uses the week number from the age_week string, and the second line shows the
        // date DateUtils.dateFromAge derives for that week.
        headerHolder.titleTextView.text  =headerHolder.titleTextView.context.getString(R.string.age_week,mCategories[sectionIndex])
        headerHolder.totalTextView.text=DateUtils.dateFromAge(dateOfBirth,mCategories[sectionIndex])
        headerHolder.titleTextView.setOnClickListener{
            // Opens a week picker seeded with this section index; choosing a week scrolls there
            // and dismisses the dialog.
            val weekPickerDialogFragment = WeekPickerDialogFragment.newInstance(sectionIndex,dateOfBirth)
            weekPickerDialogFragment.setWeekSelectedListener(object : WeekPickerDialogFragment.OnListFragmentInteractionListener{
                override fun onGoToWeek(week: Int?) {
                    // Assumes the picker always passes a week.
                    goToWeek(week!!)

                    weekPickerDialogFragment.dismiss()
                }

            })

            weekPickerDialogFragment.show(weekPickerFragmentManager,"Pick a Week")

        }
    }

    override fun onBindItemViewHolder(
        viewHolder: SectioningAdapter.ItemViewHolder?, sectionIndex: Int, itemIndex: Int, itemType: Int
    ) {
        val itemHolder: ItemViewHolder = (viewHolder as ItemViewHolder?)!!
        //setting values to the text views
        itemHolder.bind(sectionIndex,itemIndex)


    }
    /**
     * Replaces all entries and rebinds every section; the sections and rows stay the same, so
     * selectedItem is kept.
     */
    fun updateData(feeds:Map<Int, List<Feeds>>){
        mFeeds = feeds
        notifyAllSectionsDataSetChanged()
    }
    /**
     * By default this scrolls to the current week of age; a week not in the timeline falls back to
     * section 0 through getWeekPosition.
     */
    fun goToWeek(week: Int = DateUtils.ageWeeksFromDate(
        dateOfBirth)){
        val weekPosition = getWeekPosition(week)
        // Converts the section index into the header's flat adapter position, which
        // scrollToPosition needs.
        mRecyclerView.scrollToPosition(getAdapterPositionForSectionHeader(weekPosition))
    }
    fun applyPermissions(role:String){
        this.role = role
        // Rebinds all rows so the nested adapters are rebuilt with the new role.
        notifyDataSetChanged()
    }

    /**
     * Returns the section index of weekAge, or 0 when weekAge is not among the timeline's weeks.
     */
    private fun getWeekPosition(weekAge: Int):Int{
        // Scans every section; map keys are unique, so at most one section matches.
        var position:Int = 0
        for (i in 0 until mCategories.size){
            if (mCategories[i] == weekAge) position = i
        }
        return position
    }
    private fun getAverage(mItems:List<Feeds>):Float{
        var sum =0f
        for (feed in mItems){
            sum += feed.average
        }
        // Sums each entry's average and multiplies by 1000; for example, 0.12 and 0.05 give 170,
        // shown as "Avg 170 gm".
        return sum *1000
    }
    private fun getTotalFeeding(mItems: List<Feeds>):Float{
        var sum =0f
        for (feed in mItems){
            sum += feed.quantity
        }
        // A plain sum of quantities; an empty list gives 0.
        return sum
    }

    /**
     * Earlier days in a week stay more visible: day 0 gets 0.55, and day 4 onward gets 0.07.
     */
    private fun getFade(day: Int):Float{
        return when(day){
            0-> .55f
            1->.4f
            2->.3f
            3->.15f
            else -> .07f
        }
    }

}
