/*
 * DateUtils' age arithmetic and timelines are checked against fixed dates, so each expected value
 * can be traced by hand.
 */
package com.sydarix.app.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class DateUtilsTest {

    @Test
    fun agesCountFromTheDateOfBirth() {
        assertEquals(0, DateUtils.ageDaysFromDate("2024-02-26", "2024-02-26"))
        // 26 February to 10 March 2024 is 13 days because 2024 is a leap year; 13 days is one full
        // week, and 14 days (11 March) is two.
        assertEquals(13, DateUtils.ageDaysFromDate("2024-02-26", "2024-03-10"))
        assertEquals(1, DateUtils.ageWeeksFromDate("2024-02-26", "2024-03-10"))
        assertEquals(2, DateUtils.ageWeeksFromDate("2024-02-26", "2024-03-11"))
        // day 17 is week 2, day 3: the timeline adapters' week * 7 + day
        assertEquals("2024-03-14", DateUtils.rawDateFromAgeDays("2024-02-26", 2 * 7 + 3))
        assertEquals("14/03/2024", DateUtils.getDateFromAge("2024-02-26", 2, 3))
    }

    @Test
    fun timelineRunsFromWeekZeroToTheWeekAfterTheCloseDate() {
        val timeline = DateUtils.getTimeLine("2024-02-26", "2024-03-11")
        // The close date is day 14, in week 2, yet the week timeline still runs on to week 3.
        assertEquals(listOf(0, 1, 2, 3), timeline.keys.sorted())
        assertEquals((0..6).toList(), timeline[3])
        assertEquals((0..14).toList(), DateUtils.getDailyTimeline("2024-02-26", "2024-03-11", "Broilers"))
        assertEquals(listOf(0, 1, 2), DateUtils.getWeeklyTimeline("2024-02-26", "2024-03-11", "Layers"))
    }
}
