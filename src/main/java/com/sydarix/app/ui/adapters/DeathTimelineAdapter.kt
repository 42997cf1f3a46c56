/*
 * Lays out a day-by-day timeline that starts at a date of birth, grouped into sticky week
 * sections. DateUtils.getTimeLine maps each week number to that week's day offsets, and the weeks
 * are sorted ascending into section order. Death records arrive later through updateData, keyed by
 * absolute day number. Each day row shows its total and an expandable nested list built with
 * DeathRecyclerViewAdapter. A single expanded row is tracked by adapter position in selectedItem,
 * which all holders share. The role from applyPermissions is passed on to every nested adapter. A
 * header tap opens a week picker that scrolls through goToWeek.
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
import com.sydarix.app.data.models.Death
import com.sydarix.app.ui.DeathListContract
import com.sydarix.app.ui.components.WeekPickerDialogFragment
import com.sydarix.app.utils.DateUtils

import net.cachapa.expandablelayout.ExpandableLayout

import org.zakariya.stickyheaders.SectioningAdapter

/**
 * Sentinel in selectedItem meaning no row is expanded; it can never match a real adapter position.
 */
private const val UNSELECTED = -1

class DeathTimelineAdapter(
    internal val dateOfBirth: String,
    internal val listener: DeathListContract.View.OnDeathItemInteraction,
    internal val mRecyclerView : RecyclerView,
    internal val weekPickerFragmentManager: FragmentManager,
    val closeDate : String? = null
) : SectioningAdapter() {

    /**
     * Computed once from dateOfBirth and closeDate; updateData never rebuilds it, so the sections
     * and rows stay fixed for the adapter's lifetime.
     */
    private var mTimeline : Map<Int, List<Int>> = DateUtils.getTimeLine(dateOfBirth, closeDate)
    /**
     * Keyed by absolute day d = week * 7 + offset, the same d that bind computes; it is empty
     * until updateData is called.
     */
    private var mDeaths: Map<Int, List<Death>> = mapOf()
    /**
     * Stays "Guest" until applyPermissions replaces it; each nested adapter receives it in bind.
     */
    private var role: String = "Guest"
    /**
     * Adapter position of the one expanded day row, shared by all holders.
     */
    internal var selectedItem = UNSELECTED
    /**
     * Ascending week numbers; section index i shows week mCategories[i].
     */
    private var mCategories = mTimeline.keys.sorted()

    override fun onCreateGhostHeaderViewHolder(parent: ViewGroup): GhostHeaderViewHolder {
        val context = parent.context
        val view = View(context)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return GhostHeaderViewHolder(view)
    }

    override fun getNumberOfSections(): Int {
        return mCategories.size
    }

    override fun getNumberOfItemsInSection(sectionIndex: Int): Int {
        // The keys come from mTimeline itself, so the lookup finds a list unless the two fall out
        // of step, in which case error("") throws.
        return mTimeline[mCategories[sectionIndex]]?.size ?: error("")
    }

    override fun doesSectionHaveHeader(sectionIndex: Int): Boolean {
        return  true
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup, headerUserType: Int): HeaderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.timeline_section_header, parent, false)
        return HeaderViewHolder(view)
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, itemType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_timeline_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindHeaderViewHolder(viewHolder: SectioningAdapter.HeaderViewHolder?, sectionIndex: Int, headerUserType: Int) {
        (viewHolder as HeaderViewHolder?)!!.bind(sectionIndex)
    }

    override fun onBindItemViewHolder(viewHolder: SectioningAdapter.ItemViewHolder?, sectionIndex: Int, itemIndex: Int, itemHolder: Int) {
        (viewHolder as ItemViewHolder?)!!.bind(
            sectionIndex,
            itemIndex
        )
    }

    /**
     * Only the deaths change; every row rebinds and looks up its own day again in the new map.
     */
    fun updateData(deaths: Map<Int, List<Death>>) {

        this.mDeaths = deaths
        notifyAllSectionsDataSetChanged()
    }

    /**
     * By default this goes to the bird's current age in weeks. For sorted weeks [0, 1, 2, 3], week
     * 2 maps to section 2, and the list scrolls to that section's header; a week outside the
     * timeline goes to section 0.
     */
    fun goToWeek(week: Int = DateUtils.ageWeeksFromDate(dateOfBirth)){
        val weekPosition = getWeekPosition(week)

        mRecyclerView.scrollToPosition(getAdapterPositionForSectionHeader(weekPosition))
    }

    /**
     * A full rebind is needed because each item builds a fresh nested adapter that takes the role.
     */
    fun applyPermissions(role: String){
        this.role = role
        notifyDataSetChanged()
    }

    /**
     * Returns the section index of the week when it is one of the timeline keys, otherwise 0.
     */
    private fun getWeekPosition(week: Int) : Int{

        // Because the keys are unique, the scan matches at most once.
        var p: Int = 0

        for(i in 0 until mCategories.size){

            if(mCategories[i] == week){
                p = i
            }
        }

        return p
    }

    /**
     * An empty list totals 0.
     */
    private fun getTotalDeaths(deaths: List<Death>) = deaths.sumBy { it.count }

    /**
     * Opacity by day offset within the week: 0 gives 0.55, 1 gives 0.4, 2 gives 0.3, 3 gives 0.15,
     * and 4 or more gives 0.07. Later days of a future week therefore fade more.
     */
    private fun getFade(day: Int): Float {
        return when (day) {
            0 -> 0.55f
            1 -> 0.4f
            2 -> 0.3f
            3 -> 0.15f
            else -> 0.07f
        }
    }

    inner class HeaderViewHolder(itemView: View) : SectioningAdapter.HeaderViewHolder(itemView) {


        private val titleTextView: TextView = itemView.findViewById(R.id.week_age_text)
        private val totalTextView: TextView = itemView.findViewById(R.id.week_header_date)

        fun bind(sectionIndex: Int) {
            titleTextView.text = titleTextView.context.getString(R.string.age_week, mCategories[sectionIndex])
            totalTextView.text = DateUtils.dateFromAge(dateOfBirth, mCategories[sectionIndex])

            // The picker starts on this section's week. When a week is chosen, the list scrolls to
            // it and the dialog closes; a null week throws at the !!.
            titleTextView.setOnClickListener {

                val pickFrag = WeekPickerDialogFragment.newInstance(mCategories[sectionIndex], dateOfBirth)

                pickFrag.setWeekSelectedListener(object : WeekPickerDialogFragment.OnListFragmentInteractionListener {
                    override fun onGoToWeek(week: Int?) {
                        goToWeek(week!!)
                        pickFrag.dismiss()
                    }
                })

                pickFrag.show(weekPickerFragmentManager, "Pick a Week")
            }
        }
    }

    inner class ItemViewHolder internal constructor(internal val mView: View) : SectioningAdapter.ItemViewHolder(mView) {
        private val totalDeathsView: TextView = mView.findViewById(R.id.total_quantity_textView)
        private val mDayTextView: TextView = mView.findViewById(R.id.day_textView)
        private val mDateTextView: TextView = mView.findViewById(R.id.date_textView)
        internal val mItemContainerView: View = mView.findViewById(R.id.section_item_container)
        private val expandablePaned: ExpandableLayout = mView.findViewById(R.id.details_expansion)
        private val errorMessage: TextView = mView.findViewById(R.id.empty_message_text)
        private val itemsList: RecyclerView = mView.findViewById(R.id.items_list)
        private val mNewDeath: ImageButton = mView.findViewById(R.id.new_entry)
        private val itemsLayout: LinearLayout = mView.findViewById(R.id.timeline_items_layout)
        /**
         * Day offset within the week, read from the timeline list for this row.
         */
        internal var mItem: Int = 0

        override fun toString(): String {
            return super.toString() + " '" + totalDeathsView.text + "'"
        }

        fun bind(section: Int, pos: Int) {

            mItem = mTimeline[mCategories[section]]?.get(pos) ?: error("")
            // Today's age in days, compared against d below to decide whether a day has been
            // reached.
            val today = DateUtils.ageDaysFromDate(dateOfBirth, DateUtils.today())
            // For example, week 2 at offset 3 gives d = 17, which is shown as "Day 18" because the
            // label is 1-based.
            val d = (mCategories[section] * 7) + mItem
            val dateString = DateUtils.rawDateFromAgeDays(dateOfBirth, d)
            val deaths = mDeaths[d] ?: listOf()

            // Restore the expansion state without animating it
            expandablePaned.setDuration(0)
            // Recycled holders may carry another row's expansion, so the state is set from
            // selectedItem on every bind. The duration is then put back to 300 so that user taps
            // still animate.
            expandablePaned.setExpanded(selectedItem == adapterPosition)
            expandablePaned.setDuration(300)
            mDayTextView.text = "Day ${d + 1}"
            totalDeathsView.text = "${getTotalDeaths(deaths)} Birds"

            // When there are no deaths, only the empty message shows; otherwise only the list
            // shows.
            errorMessage.visibility = if (deaths.isEmpty()) View.VISIBLE else View.GONE

            if(deaths.isNotEmpty()){
                itemsLayout.visibility = View.VISIBLE
            }
            else{
                itemsLayout.visibility = View.GONE
            }

            // A new layout manager and nested adapter are created on every bind, and the role is
            // applied before the adapter is attached.
            itemsList.layoutManager = LinearLayoutManager(mView.context)
            val itemsAdapter = DeathRecyclerViewAdapter(deaths, listener, itemsList)
            itemsAdapter.applyPermissions(role)
            itemsList.adapter = itemsAdapter

            // The raw date of this day is compared with today's raw date, and a match is labelled
            // and coloured orange.
            if(dateString == DateUtils.today()){
                mDateTextView.text = DateUtils.getDateFromAge(dateOfBirth, mCategories[section], mItem) + " - " + mView.context.getString(R.string.today)
                mDateTextView.setTextColor(ContextCompat.getColor(mDateTextView.context, R.color.colorOrange))
            }
            else{
                mDateTextView.text = DateUtils.getDateFromAge(dateOfBirth, mCategories[section], mItem)
                mDateTextView.setTextColor(ContextCompat.getColor(mDateTextView.context, R.color.textGray))
            }

            // Offset 0 gets the top background, offset 6 the bottom one, and all others the middle
            // one.
            mItemContainerView.setBackgroundResource(when(mItem){
                0 -> R.drawable.section_top_background
                6 -> R.drawable.section_bottom_background
                else -> R.drawable.section_background
            })

            // Days not yet reached are dimmed: any future day in the current week gets 0.7, and
            // days in later weeks fade by offset, e.g. offset 1 gets 0.4. Reached days get full
            // opacity.
            if (d > today) {

                val weekNow = DateUtils.ageWeeksFromDate(dateOfBirth)
                val weekThen = mCategories[section]

                if(weekNow == weekThen) {
                    mView.alpha = 0.7f
                }
                else{
                    mView.alpha = getFade(mItem)
                }
            }
            else{
                mView.alpha = 1f
            }

            // The add button is wired for every day, future days included, and passes that day's
            // raw date.
            mNewDeath.setOnClickListener { listener.onAdd(dateString) }

            // Future days only show a toast and never expand.
            if(d > today) {
                mItemContainerView.setOnClickListener {
                    Toast.makeText(mItemContainerView.context, mView.context.getString(R.string.day_not_reached), Toast.LENGTH_SHORT).show()
                }
            }
            else{
                // First collapses whichever row is expanded, if its holder is on screen; the
                // lookup gives null otherwise, and also for UNSELECTED. Tapping the expanded row
                // again clears the selection, while tapping any other row expands it.
                mItemContainerView.setOnClickListener {

                    (mRecyclerView.findViewHolderForAdapterPosition(selectedItem) as ItemViewHolder?)?.collapse()

                    if (adapterPosition == selectedItem) {
                        selectedItem = UNSELECTED
                    } else {
                        expand()
                    }
                }
            }
        }

        /**
         * Recording the position lets bind restore the expansion after recycling.
         */
        fun expand() {
            expandablePaned.expand()
            selectedItem = adapterPosition
        }

        /**
         * selectedItem is left unchanged here; the caller clears or replaces it.
         */
        fun collapse(){
            expandablePaned.collapse()
        }
    }
}
