/*
 * Builds an .xls workbook at the given path from one ExportData batch, using the jxl library. The
 * constructor creates the workbook, and write then sets up the shared cell formats, fills the
 * sheets, writes and closes the workbook, and returns the file. A batch whose type is "Layers"
 * gets a Laying sheet (when isLaying) and a Rearing sheet; any other batch gets one Records sheet;
 * both kinds add Expenses and Sales sheets only when those lists are non-empty. Each daily column
 * group is written by an add* helper that takes a starting column and returns the next free one,
 * so the order of the calls fixes the layout. Daily rows start at row 2, below two caption rows,
 * with one row per day from startDay through lastDay inclusive.
 */
package com.sydarix.app.utils

import com.sydarix.app.data.models.exports.ExportData
import java.io.File
import java.io.IOException
import java.util.Locale
import jxl.CellView
import jxl.Workbook
import jxl.WorkbookSettings
import jxl.format.Alignment
import jxl.format.Border
import jxl.format.BorderLineStyle
import jxl.format.Colour
import jxl.format.UnderlineStyle
import jxl.format.VerticalAlignment
import jxl.write.Label
import jxl.write.Number
import jxl.write.WritableCellFormat
import jxl.write.WritableFont
import jxl.write.WritableSheet
import jxl.write.WritableWorkbook
import jxl.write.WriteException

/**
 * Writes one workbook to path: the workbook is created in init, and write fills, writes and closes
 * it.
 */
class Excel(val path: String) {
    /**
     * Plain bordered 11pt format for body cells, assigned in formattingConfig; being lateinit, it
     * throws if a cell is written before write has called formattingConfig.
     */
    private lateinit var arial: WritableCellFormat
    /**
     * Bold caption format, also assigned in formattingConfig and used only by addCaption.
     */
    private lateinit var arialBold: WritableCellFormat
    /**
     * Shared by the plain format and by every highlighted record cell built in addRecordNumber and
     * addRecordLabel.
     */
    private val arial11pt = WritableFont(WritableFont.ARIAL, 11)
    private lateinit var workbook: WritableWorkbook
    private var file: File = File(path)

    init {
        val wbSettings = WorkbookSettings()
        wbSettings.locale = Locale("en", "EN")
        // The workbook is created as soon as the object is constructed, before any data is given,
        // so write only has to add sheets to it.
        workbook = Workbook.createWorkbook(file, wbSettings)
    }

    @Throws(IOException::class, WriteException::class)
    fun write(data: ExportData): File {
        // formattingConfig must run first, because every add* helper reads the lateinit formats.
        formattingConfig()
        createRecords(data)
        // Nothing reaches the file until this write; close then finishes the workbook started in
        // init.
        workbook.write()
        workbook.close()
        return file
    }

    /**
     * Create excel sheets based on data
     */
    private fun createRecords(data: ExportData) {
        // Only an exact "Layers" type takes the layer path; a null batch or any other type falls
        // through to the broiler layout.
        if (data.batch?.type == "Layers") {
            createLayerRecords(data)
        } else {
            createBroilerRecords(data)
        }
    }

    /**
     * Create broiler records in excel sheets
     */
    private fun createBroilerRecords(data: ExportData) {
        // Starts at 0 because Records already takes index 0, so the pre-increment gives Expenses
        // index 1 and Sales the next free index.
        var sheetCount = 0
        workbook.createSheet("Records", 0)
        // Resulting columns: Weeks 0, Days/Date 1-2, Mortality 3-5, Body Weight 6-7, Feeds 8-10,
        // Water 11-13.
        with(workbook.getSheet(0)) {
            var column = 0
            column = addWeeks(this, data, column)
            column = addDates(this, data, column)
            column = addMortality(this, data, column)
            column = addWeight(this, data, column)
            column = addFeeds(this, data, column)
            addWater(this, data, column)
        }
        if (data.expenses.isNotEmpty()) {
            workbook.createSheet("Expenses", ++sheetCount)
            with(workbook.getSheet(sheetCount)) {
                createExpenses(this, data)
            }
        }
        if (data.sales.isNotEmpty()) {
            workbook.createSheet("Sales", ++sheetCount)
            with(workbook.getSheet(sheetCount)) {
                createSales(this, data)
            }
        }
    }

    private fun createLayerRecords(data: ExportData) {
        // Starts at -1 so that the first sheet created gets index 0, whether or not the Laying
        // sheet is made; without laying, Rearing is index 0.
        var sheetCount = -1
        if (data.isLaying) {
            workbook.createSheet("Laying", ++sheetCount)
            with(workbook.getSheet(sheetCount)) {
                createLaying(this, data)
            }
        }
        // Rearing is written even when isLaying is false, and it then ends at layingDay rather
        // than lastDay.
        workbook.createSheet("Rearing", ++sheetCount)
        with(workbook.getSheet(sheetCount)) {
            createRearing(this, data)
        }
        if (data.expenses.isNotEmpty()) {
            workbook.createSheet("Expenses", ++sheetCount)
            with(workbook.getSheet(sheetCount)) {
                createExpenses(this, data)
            }
        }
        if (data.sales.isNotEmpty()) {
            workbook.createSheet("Sales", ++sheetCount)
            with(workbook.getSheet(sheetCount)) {
                createSales(this, data)
            }
        }
    }

    /**
     * Create Rearing sheet for layers
     */
    private fun createRearing(sheet: WritableSheet, data: ExportData) {
        // Every column here stops at layingDay inclusive, and Laying starts at layingDay, so that
        // day appears on both sheets. Columns: Weeks 0, Days/Date 1-2, Mortality 3-5, Feeds 6-8,
        // Water 9-11, Body Weight 12-13.
        var column = 0
        column = addWeeks(sheet, data, 0, lastDay = data.layingDay)
        column = addDates(sheet, data, column, lastDay = data.layingDay)
        column = addMortality(sheet, data, column, lastDay = data.layingDay)
        column = addFeeds(sheet, data, column, lastDay = data.layingDay)
        column = addWater(sheet, data, column, lastDay = data.layingDay)
        // Weight also stops at layingDay, like the other rearing columns.
        addWeight(sheet, data, column, lastDay = data.layingDay)
    }

    /**
     * Create Laying sheet for layers
     */
    private fun createLaying(sheet: WritableSheet, data: ExportData) {
        // Columns: Weeks 0, Days/Date 1-2, Mortality 3-5, Eggs 6-7, Feeds 8-10, Water 11-13, Body
        // Weight 14-15. Running totals in these helpers restart from startDay, so cumulative
        // mortality, feed and water on this sheet count only from layingDay on.
        var column = 0
        column = addWeeks(sheet, data, 0, startDay = data.layingDay, lastDay = data.lastDay)
        column = addDates(sheet, data, column, startDay = data.layingDay, lastDay = data.lastDay)
        column = addMortality(sheet, data, column, startDay = data.layingDay, lastDay = data.lastDay)
        column = addEggs(sheet, data, column, startDay = data.layingDay, data.lastDay)
        column = addFeeds(sheet, data, column, startDay = data.layingDay, data.lastDay)
        column = addWater(sheet, data, column, startDay = data.layingDay, data.lastDay)
        addWeight(sheet, data, column, startDay = data.layingDay, data.lastDay)
    }

    /**
     * Add date and rearing days column in excel
     * Start end end day param is only needed for layers
     * @param sheet = WritableSheet
     * @param data = Export data
     * @param col = Starting column
     * @param startDay = start day index (only for layer)
     * @param lastDay = last day index
     */
    private fun addDates(
        sheet: WritableSheet,
        data: ExportData,
        col: Int,
        startDay: Int = 0,
        lastDay: Int = data.lastDay
    ): Int {
        // Row 1 gets blank captions so the two-row header area keeps the bold bordered format
        // across these columns.
        addCaption(sheet, col, 0, "Days")
        addCaption(sheet, col + 1, 0, "Date")
        addCaption(sheet, col, 1, " ")
        addCaption(sheet, col + 1, 1, " ")

        // The guard keeps the do-while from running when startDay is past lastDay. Without it, the
        // loop would never meet lastDay and would keep counting up.
        if (startDay <= lastDay) {
            // The do-while writes the body for each day from startDay to lastDay inclusive; for
            // example, startDay 0 and lastDay 2 write days 0, 1 and 2 to rows 2, 3 and 4, and the
            // loop stops when the check 2 != 2 fails.
            var day = startDay
            do {
                val date = data.batch?.date ?: ""
                val dateString = DateUtils.simpleDateFromAgeDays(date, day)
                val row = day - startDay + 2
                // The label is one-based, so age day 0 shows as "Day 1".
                addRecordLabel(sheet, col, row, "Day ${day + 1}")
                addRecordLabel(sheet, col + 1, row, dateString)
            } while (day++ != lastDay)
        }
        return col + 2
    }

    /**
     * Add weeks text to the column,
     * Column = col
     */
    private fun addWeeks(
        sheet: WritableSheet,
        data: ExportData,
        col: Int,
        startDay: Int = 0,
        lastDay: Int = data.lastDay
    ): Int {
        addCaption(sheet, col, 0, "Weeks")
        addCaption(sheet, col, 1, " ")
        if (startDay <= lastDay) {
            var day = startDay
            do {
                val row = day - startDay + 2
                // Week numbers are zero-based age weeks: days 0-6 are "Week 0" and day 14 is "Week
                // 2".
                val week = day / 7
                // A label is written only on days divisible by 7. On a Laying sheet whose
                // layingDay is not a multiple of 7, the rows before the next multiple get no week
                // label.
                if (day % 7 == 0) {
                    // Each week label cell is merged down over seven rows (row to row + 6), even
                    // when fewer days are left before lastDay.
                    sheet.mergeCells(col, row, col, row + 6)
                    addRecordLabel(sheet, col, row, "Week $week")
                }
            } while (day++ != lastDay)
        }

        return col + 1
    }

    /**
     * Add Mortality string to the sheet
     * Column = col
     * Name = Mortality
     * Fields: count,cum,rate(%)
     */
    private fun addMortality(
        sheet: WritableSheet,
        data: ExportData,
        col: Int,
        startDay: Int = 0,
        lastDay: Int = data.lastDay
    ): Int {
        addCaption(sheet, col, 0, "Mortality")
        sheet.mergeCells(col, 0, col + 2, 0)
        addCaption(sheet, col, 1, "count")
        addCaption(sheet, col + 1, 1, "cum")
        addCaption(sheet, col + 2, 1, "rate(%)")

        if (startDay <= lastDay) {
            var day = startDay
            // cum and rate carry over between days, so a day with no death record repeats the last
            // cumulative count and rate.
            var cum = 0
            var rate = 0
            do {
                val row = day - startDay + 2
                val date = data.batch?.date ?: ""
                val dateString = DateUtils.rawDateFromAgeDays(date, day)
                // Only the first record matching the date is used; any other records on the same
                // day are ignored.
                val deaths = data.deaths.filter { it.date == dateString }
                if (deaths.isNotEmpty()) {
                    val death = deaths[0]
                    cum += death.count
                    // The rate is cumulative deaths as a truncated percentage of the batch
                    // quantity; for example, cum 15 and quantity 1000 give 1.5, which is written
                    // as 1. The !! requires a batch whenever a death record matches.
                    rate = (cum / data.batch!!.quantity.toFloat() * 100).toInt()

                    addRecordNumber(sheet, col, row, death.count.toDouble())
                    addRecordNumber(sheet, col + 1, row, cum.toDouble())
                    addRecordNumber(sheet, col + 2, row, rate.toDouble())
                } else {
                    // A day with no record shows a count of 0, not a blank cell, so the cumulative
                    // columns stay continuous.
                    addRecordNumber(sheet, col, row, 0.0)
                    addRecordNumber(sheet, col + 1, row, cum.toDouble())
                    addRecordNumber(sheet, col + 2, row, rate.toDouble())
                }
            } while (day++ != lastDay)
        }
        return col + 3
    }

    /**
     * Add weight on excel sheet
     * Column = col
     * Name = Body Weight
     * fields = avg (gm),gain (gm)
     */
    private fun addWeight(
        sheet: WritableSheet,
        data: ExportData,
        col: Int,
        startDay: Int = 0,
        lastDay: Int = data.lastDay
    ): Int {
        addCaption(sheet, col, 0, "Body Weight")
        sheet.mergeCells(col, 0, col + 1, 0)
        addCaption(sheet, col, 1, "avg (gm)")
        addCaption(sheet, col + 1, 1, "gain (gm)")

        if (startDay <= lastDay) {
            var day = startDay
            // Gain is measured against the last recorded average, not the previous day. The first
            // weight on a sheet therefore gains its whole average: for example, 40 on day 0 gives
            // gain 40, and then 180 on day 7 gives gain 140.
            var previousAvg = 0F
            do {
                val row = day - startDay + 2
                val date = data.batch?.date ?: ""
                val dateString = DateUtils.rawDateFromAgeDays(date, day)
                val weights = data.weight.filter { it.date == dateString }
                if (weights.isNotEmpty()) {
                    val weight = weights[0]
                    val gain = weight.avg - previousAvg
                    previousAvg = weight.avg

                    // Average and gain are truncated to whole grams before being written as
                    // numbers.
                    addRecordNumber(sheet, col, row, weight.avg.toInt().toDouble())
                    addRecordNumber(sheet, col + 1, row, gain.toInt().toDouble())
                } else {
                    // Days without a weight record get empty labels, so the cells keep the row's
                    // border and highlight but hold no value.
                    addRecordLabel(sheet, col, row, "")
                    addRecordLabel(sheet, col + 1, row, "")
                }
            } while (day++ != lastDay)

        }
        return col + 2
    }

    /**
     * Add feeds to the excel
     * Column = col
     * Name = Feeds
     * fields = total(kg),gm/bird,cum(gm)
     */
    private fun addFeeds(
        sheet: WritableSheet,
        data: ExportData,
        col: Int,
        startDay: Int = 0,
        lastDay: Int = data.lastDay
    ): Int {
        addCaption(sheet, col, 0, "Feeds")
        sheet.mergeCells(col, 0, col + 2, 0)
        addCaption(sheet, col, 1, "total(kg)")
        addCaption(sheet, col + 1, 1, "gm/bird")
        addCaption(sheet, col + 2, 1, "cum (gm)")

        if (startDay <= lastDay) {
            var day = startDay
            var cum = 0
            do {
                val row = day - startDay + 2
                val date = data.batch?.date ?: ""
                val dateString = DateUtils.rawDateFromAgeDays(date, day)
                val feeds = data.feeds.filter { it.date == dateString }
                if (feeds.isNotEmpty()) {
                    val feed = feeds[0]
                    // The cumulative value adds each day's grams per bird after truncation, so
                    // fractional grams never add up; days without a record add nothing.
                    cum += feed.gpb.toInt()
                    addRecordNumber(sheet, col, row, feed.total.toInt().toDouble())
                    addRecordNumber(sheet, col + 1, row, feed.gpb.toInt().toDouble())
                    addRecordNumber(sheet, col + 2, row, cum.toDouble())
                } else {
                    addRecordLabel(sheet, col, row, "")
                    addRecordLabel(sheet, col + 1, row, "")
                    addRecordLabel(sheet, col + 2, row, "")
                }
            } while (day++ != lastDay)
        }
        return col + 3
    }

    /**
     * Add water to the excel
     * Column = col
     * Name = Water
     * fields = total(ltr),ml/bird,cum
     */
    private fun addWater(
        sheet: WritableSheet,
        data: ExportData,
        col: Int,
        startDay: Int = 0,
        lastDay: Int = data.lastDay
    ): Int {
        addCaption(sheet, col, 0, "Water")
        sheet.mergeCells(col, 0, col + 2, 0)
        addCaption(sheet, col, 1, "total(ltr)")
        addCaption(sheet, col + 1, 1, "ml/bird")
        addCaption(sheet, col + 2, 1, "cum")

        if (startDay <= lastDay) {
            var day = startDay
            var cum = 0
            // Multiplies litres per bird into millilitres per bird, matching the "total(ltr)" and
            // "ml/bird" captions.
            val threshold = 1000
            do {
                val row = day - startDay + 2
                val date = data.batch?.date ?: ""
                val dateString = DateUtils.rawDateFromAgeDays(date, day)
                val waters = data.water.filter { it.date == dateString }
                if (waters.isNotEmpty()) {
                    val wat = waters[0]
                    // For example, a total of 50 and a count of 1000 give 0.05 × 1000 = 50 ml per
                    // bird, truncated to an integer. The cumulative column adds these truncated
                    // values.
                    val mlPerBird = ((wat.total / wat.count) * threshold).toInt()
                    cum += mlPerBird
                    addRecordNumber(sheet, col, row, wat.total.toInt().toDouble())
                    addRecordNumber(sheet, col + 1, row, mlPerBird.toDouble())
                    addRecordNumber(sheet, col + 2, row, cum.toDouble())
                } else {
                    addRecordLabel(sheet, col, row, "")
                    addRecordLabel(sheet, col + 1, row, "")
                    addRecordLabel(sheet, col + 2, row, "")
                }
            } while (day++ != lastDay)
        }
        return col + 3
    }

    /**
     * Add feed water ratio to the excel
     * Currently leaves the column unchanged
     */
    private fun addFWRatio(sheet: WritableSheet, data: ExportData, col: Int): Int {
        return col
    }

    /**
     * Add pullets to the excel sheet
     * Currently leaves the column unchanged
     */
    private fun addPullets(sheet: WritableSheet, data: ExportData, col: Int): Int {
        return col
    }

    /**
     * Add egg details on excel sheet
     * Column = col
     * Name = Eggs
     * fields = good,damage
     */
    private fun addEggs(
        sheet: WritableSheet,
        data: ExportData,
        col: Int,
        startDay: Int = 0,
        lastDay: Int = data.lastDay
    ): Int {
        // Written only on the Laying sheet, between Mortality and Feeds, in two columns: good eggs
        // first, damaged eggs next.
        addCaption(sheet, col, 0, "Eggs");
        sheet.mergeCells(col, 0, col + 1, 0)
        addCaption(sheet, col, 1, "good");
        addCaption(sheet, col + 1, 1, "damage")

        if (startDay <= lastDay) {
            var day = startDay
            do {
                val row = day - startDay + 2
                val date = data.batch?.date ?: ""
                val dateString = DateUtils.rawDateFromAgeDays(date, day)
                // As with the other daily columns, only the first egg record for the date is
                // shown.
                val eggs = data.eggs.filter { it.date == dateString }
                if (eggs.isNotEmpty()) {
                    val egg = eggs[0]
                    addRecordNumber(sheet, col, row, egg.eggs.toDouble())
                    addRecordNumber(sheet, col + 1, row, egg.damage.toDouble())
                } else {
                    addRecordLabel(sheet, col, row, "")
                    addRecordLabel(sheet, col + 1, row, "")
                }
            } while (day++ != lastDay)
        }
        return col + 2
    }

    /*
    Sheets
     */

    /**
     * Create sales sheet for record
     * @param sheet = Writable sheet
     * @param data = Export data
     */
    private fun createSales(sheet: WritableSheet, data: ExportData) {
        with(sheet) {
            // A single caption row, so sales start at row 1 in list order. These cells use the
            // plain format with no weekly highlight.
            addCaption(this, 0, 0, "Date")
            addCaption(this, 1, 0, "Item")
            addCaption(this, 2, 0, "Quantity")
            addCaption(this, 3, 0, "Unit cost")
            addCaption(this, 4, 0, "Total")
            data.sales.forEachIndexed { index, sale ->
                val row = index + 1
                addLabel(this, 0, row, sale.date)
                addLabel(this, 1, row, sale.item)
                addNumber(this, 2, row, sale.quantity.toDouble())
                addNumber(this, 3, row, sale.rate.toDouble())
                addNumber(this, 4, row, sale.totalAmount.toDouble())
            }
        }
    }

    /**
     * Create expenses sheet for record
     * @param sheet = Writable sheet
     * @param data = Export data
     */
    private fun createExpenses(sheet: WritableSheet, data: ExportData) {
        with(sheet) {
            // Same layout as the Sales sheet: captions in row 0 and one expense per row from row
            // 1, with the amount as a number cell.
            addCaption(this, 0, 0, "Date")
            addCaption(this, 1, 0, "Category")
            addCaption(this, 2, 0, "Description")
            addCaption(this, 3, 0, "Amount")
            data.expenses.forEachIndexed { i, exp ->
                val row = i + 1
                addLabel(this, 0, row, exp.date)
                addLabel(this, 1, row, exp.category)
                addLabel(this, 2, row, exp.description)
                addNumber(this, 3, row, exp.amount.toDouble())
            }
        }
    }
    /*
       Utility methods
   */

    /**
     * Add caption to the excel sheet
     * @param sheet = Writable sheet
     * @param columnInteger = Column index
     * @param rowInteger = Row index
     * @param string = Caption string
     */
    @Throws(WriteException::class)
    private fun addCaption(
        sheet: WritableSheet,
        columnInteger: Int,
        rowInteger: Int,
        string: String
    ) {
        // Captions always use the bold format, whatever the row, so the header rows are never
        // highlighted by isWeek.
        val label = Label(columnInteger, rowInteger, string, arialBold)
        sheet.addCell(label)
    }

    /**
     * Add number to the excel sheet
     * @param sheet = Writable sheet
     * @param col = Column index
     * @param row = Row index
     * @param number = Double value
     */
    @Throws(WriteException::class)
    private fun addNumber(sheet: WritableSheet, col: Int, row: Int, number: Double) {
        // Always the plain format; this is used for the Sales and Expenses sheets, which have no
        // weekly rows.
        sheet.addCell(Number(col, row, number, arial))
    }

    /**
     * Writes daily record numbers; a row for which isWeek is true gets a light yellow bordered
     * cell.
     */
    @Throws(WriteException::class)
    private fun addRecordNumber(sheet: WritableSheet, col: Int, row: Int, number: Double) {
        // A new format object is built for each highlighted cell. It sets only the background,
        // font, border and wrap, so it does not get the vertical centring of arial.
        val format = if (isWeek(row)) {
            val fmt = WritableCellFormat()
            fmt.setBackground(Colour.VERY_LIGHT_YELLOW)
            fmt.setFont(arial11pt)
            fmt.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.GRAY_50)
            fmt.wrap = true
            fmt
        } else arial
        sheet.addCell(Number(col, row, number, format))
    }

    /**
     * Plain text cell, used for the Sales and Expenses sheets.
     */
    @Throws(WriteException::class)
    private fun addLabel(sheet: WritableSheet, col: Int, row: Int, label: String) {
        sheet.addCell(Label(col, row, label, arial))
    }

    /**
     * Text version of addRecordNumber, with the same highlight rule; the empty-string calls write
     * blank cells that still carry the formatting.
     */
    @Throws(WriteException::class)
    private fun addRecordLabel(
        sheet: WritableSheet,
        column: Int,
        row: Int,
        s: String
    ) {
        val format = if (isWeek(row)) {
            val fmt = WritableCellFormat()
            fmt.setBackground(Colour.VERY_LIGHT_YELLOW)
            fmt.setFont(arial11pt)
            fmt.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.GRAY_50)
            fmt.wrap = true
            fmt
        } else arial
        val label = Label(column, row, s, format)
        sheet.addCell(label)
    }

    /**
     * Must run before any cell is added, because it assigns the lateinit arial and arialBold
     * formats that every add helper uses.
     */
    @Throws(WriteException::class)
    private fun formattingConfig() {
        // regular cell format
        arial = WritableCellFormat(arial11pt)
        arial.apply {
            setBorder(Border.ALL, BorderLineStyle.THIN, Colour.GRAY_50)
            wrap = true
            alignment = Alignment.GENERAL
            verticalAlignment = VerticalAlignment.CENTRE
        }
        val arialBold11pt =
            WritableFont(WritableFont.ARIAL, 11, WritableFont.BOLD, false, UnderlineStyle.NO_UNDERLINE)
        arialBold = WritableCellFormat(arialBold11pt)
        arialBold.apply {
            // JUSTIFY with wrap lets long captions, such as a merged group title, wrap inside the
            // cell.
            alignment = Alignment.JUSTIFY
            verticalAlignment = VerticalAlignment.CENTRE
            setBorder(Border.ALL, BorderLineStyle.THIN, Colour.GRAY_50)
            wrap = true
        }

        // Autosized cell view with the base formats
        val cv = CellView()
        cv.apply {
            setFormat(arial)
            setFormat(arialBold)
            isAutosize = true
        }
    }

    /**
     * Check if the given row is starting of the week
     */
    private fun isWeek(row: Int): Boolean {
        return row != 0 && ((row - 1) % 7) == 0
    }

}
