/*
 * Writes an Excel workbook to a given path with the jxl library, filling it from an Exports
 * object. write() builds the shared cell formats, picks the sheet layout by batch type, and then
 * writes and closes the workbook. If any of these steps throws, it closes the workbook quietly,
 * deletes the file and rethrows. Each add section puts its headings in rows 0 and 1 and one row
 * per day from row 2, then returns the next free column, so sections chain left to right in the
 * order the create method calls them. Rows that fall on every seventh day get a highlighted
 * format.
 */
package com.sydarix.app.utils

import com.sydarix.app.data.models.Sale
import com.sydarix.app.data.models.exports.ExportData
import com.sydarix.app.data.models.exports.Exports

import java.io.File
import java.util.HashMap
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
import jxl.write.WritableCellFormat
import jxl.write.WritableFont
import jxl.write.WritableSheet
import jxl.write.WritableWorkbook

class ExportExcel(val path: String) {
    /**
     * Created in init from path; write() closes it, so one instance serves a single write.
     */
    private lateinit var workbook: WritableWorkbook
    /**
     * Set by formattingConfig, which write() calls before any cell is added; reading either format
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var arial: WritableCellFormat
    private lateinit var arialBold: WritableCellFormat
    /**
     * Shared by the plain format and by every week-row format built in addRecordNumber and
     * addRecordLabel.
     */
    private val arial11pt = WritableFont(WritableFont.ARIAL, 11)
    private var file: File

    init {
        val wbSettings = WorkbookSettings().apply {
            locale = Locale("en", "EN")
        }

        file = File(path)
        workbook = Workbook.createWorkbook(file, wbSettings)
    }

    /**
     * Returns the same file given by path. On failure, the close is wrapped in runCatching so an
     * error while closing cannot replace the original exception, which is rethrown after the
     * partial file is deleted.
     */
    fun write(data: Exports): File {
        try {
            formattingConfig()
            createRecords(data)
            workbook.write()
        } catch (e: Exception) {
            runCatching { workbook.close() }
            file.delete()
            throw e
        }
        // This close sits outside the try, so an exception here propagates without the file being
        // deleted.
        workbook.close()

        return file
    }

    private fun createRecords(data: Exports) {
        // Only the exact, case-sensitive type "Layers" takes the layer layout; every other value,
        // including other casings, gets the single broiler sheet.
        if (data.batch.type == "Layers") createLayerRecords(data) else createBroilerRecords(data)
    }

    private fun createBroilerRecords(data: Exports) {
        // Broiler columns are dates 0–1, mortality 2–4, weight 5–6, feeds 7–9 and water 10–12.
        workbook.createSheet("Records", 0)
        val sheet = workbook.getSheet(0)

        var column = 0
        column = addDates(sheet, data, column)
        column = addMortality(sheet, data, column)
        column = addWeight(sheet, data, column)
        column = addFeeds(sheet, data, column)
        addWater(sheet, data, column)
    }

    private fun createLayerRecords(data: Exports) {
        // Starts at -1 so the first sheet created gets index 0: with laying data, Laying is sheet
        // 0 and Rearing sheet 1; otherwise Rearing is sheet 0.
        var sheetId = -1
        if (data.isLaying) {
            sheetId++
            workbook.createSheet("Laying", sheetId)
            val sheet = workbook.getSheet(sheetId)
            createLaying(sheet, data)
        }

        sheetId++
        workbook.createSheet("Rearing", sheetId)
        val sheet = workbook.getSheet(sheetId)
        createRearing(sheet, data)
    }

    private fun createRearing(sheet: WritableSheet, data: Exports) {
        // Rearing puts weight last: dates 0–1, mortality 2–4, feeds 5–7, water 8–10, weight 11–12.
        var column = 0
        column = addDates(sheet, data, column)
        column = addMortality(sheet, data, column)
        column = addFeeds(sheet, data, column)
        column = addWater(sheet, data, column)
        addWeight(sheet, data, column)
    }

    private fun createLaying(sheet: WritableSheet, data: Exports) {
        // Laying adds eggs after mortality: dates 0–1, mortality 2–4, eggs 5–6, feeds 7–9, water
        // 10–12, weight 13–14.
        var column = 0
        column = addDates(sheet, data, column)
        column = addMortality(sheet, data, column)
        column = addEggs(sheet, data, column)
        column = addFeeds(sheet, data, column)
        column = addWater(sheet, data, column)
        addWeight(sheet, data, column)
    }

    private fun addDates(sheet: WritableSheet, data: Exports, column: Int): Int {
        val map = data.getDays()

        addCaption(sheet, column, 0, "Date")
        addCaption(sheet, column + 1, 0, "Days")

        // Each key i is a zero-based day index: i = 0 goes to row 2 as "Day 1", and i = 6 goes to
        // row 8 as "Day 7", which isWeek highlights.
        for ((i, d) in map) {
            val row = i + 2
            addRecordLabel(sheet, column, row, d)
            addRecordLabel(sheet, column + 1, row, "Day ${i + 1}")
        }

        return column + 2
    }

    private fun addMortality(sheet: WritableSheet, data: Exports, column: Int): Int {
        var colPosition = column
        // A missing key gives an empty map, so only the headings are written; the cast is
        // unchecked, so the values must really be Float when the loop reads them.
        val map = (data.sortedData["deaths"] as Map<Int, Float>?) ?: HashMap()

        addCaption(sheet, colPosition, 0, "Mortality")
        // The heading spans three columns, and its sub-headings go in row 1.
        sheet.mergeCells(colPosition, 0, colPosition + 2, 0)

        addCaption(sheet, column, 1, "count")
        addCaption(sheet, ++colPosition, 1, "cum")
        addCaption(sheet, ++colPosition, 1, "rate(%)")

        colPosition = column
        var cum = 0
        var rate: Int
        // cum adds entries in the map's iteration order, so it is a running total by day only when
        // the map iterates by ascending key.
        map.onEach { entry ->
            val row = entry.key + 2
            // Float counts are truncated, so 2.9 deaths is written as 2.
            val value = entry.value.toInt()
            cum += entry.value.toInt()
            // Integer percent of the batch quantity, rounded down: cum 12 of 500 birds gives 1200
            // / 500 = 2. A quantity of 0 throws ArithmeticException, which write() turns into a
            // deleted file and a rethrow.
            rate = cum * 100 / data.batch.quantity

            addRecordNumber(sheet, colPosition, row, value.toDouble())
            addRecordNumber(sheet, ++colPosition, row, cum.toDouble())
            addRecordNumber(sheet, ++colPosition, row, rate.toDouble())

            // Reset so the next day's row starts back at the section's first column.
            colPosition = column
        }

        return column + 3
    }

    private fun addWeight(sheet: WritableSheet, data: Exports, column: Int): Int {
        var colPosition = column
        val map = (data.sortedData["weight"] as Map<Int, Float>?) ?: HashMap()

        addCaption(sheet, colPosition, 0, "Body Weight")
        // ++colPosition makes the heading span two columns and leaves colPosition on the gain
        // column for its row-1 caption.
        sheet.mergeCells(colPosition, 0, ++colPosition, 0)

        addCaption(sheet, column, 1, "avg (gm)")
        addCaption(sheet, colPosition, 1, "gain (gm)")

        colPosition = column
        // Gain is measured against the previous entry, starting from 0, so the first gain equals
        // the first average: averages 40 then 95 give gains 40 and 55.
        var prev = 0f
        map.onEach { entry ->
            val row = entry.key + 2
            val value: Float = entry.value

            addRecordNumber(sheet, colPosition, row, value.toInt().toDouble())
            // The difference is taken on floats and then truncated, so 95.8 − 40.3 = 55.5 is
            // written as 55.
            addRecordNumber(sheet, ++colPosition, row, (value - prev).toInt().toDouble())

            colPosition = column
            prev = value
        }

        return column + 2
    }

    private fun addFeeds(sheet: WritableSheet, data: Exports, column: Int): Int {
        var colPosition = column
        val map = (data.sortedData["feeds"] as Map<Int, Float>?) ?: HashMap()

        addCaption(sheet, colPosition, 0, "Feeds")
        sheet.mergeCells(colPosition, 0, colPosition + 2, 0)

        addCaption(sheet, column, 1, "total(kg)")
        addCaption(sheet, ++colPosition, 1, "gm/bird")
        addCaption(sheet, ++colPosition, 1, "cum")

        colPosition = column
        var cum = 0f
        var total: Float
        // The gm/bird column is written as 0 on every row.
        map.onEach { entry ->
            val row = entry.key + 2
            total = entry.value
            cum += entry.value

            // The total is truncated to whole kilograms while cum keeps the fractions: two days of
            // 1.6 show totals 1 and 1 with cum 3.2.
            addRecordNumber(sheet, colPosition, row, total.toInt().toDouble())
            addRecordNumber(sheet, ++colPosition, row, 0.0)
            addRecordNumber(sheet, ++colPosition, row, cum.toDouble())

            colPosition = column
        }

        return column + 3
    }

    private fun addWater(sheet: WritableSheet, data: Exports, column: Int): Int {
        var colPosition = column
        val map = (data.sortedData["water"] as Map<Int, Float>?) ?: HashMap()

        addCaption(sheet, colPosition, 0, "Water")
        sheet.mergeCells(colPosition, 0, colPosition + 2, 0)

        addCaption(sheet, column, 1, "total(ltr)")
        addCaption(sheet, ++colPosition, 1, "ml/bird")
        addCaption(sheet, ++colPosition, 1, "cum")

        colPosition = column
        var cum = 0f
        var total: Float
        map.onEach { entry ->
            val row = entry.key + 2
            total = entry.value
            cum += entry.value

            // Unlike feeds, the water total keeps its fraction.
            addRecordNumber(sheet, colPosition, row, total.toDouble())
            addRecordNumber(sheet, ++colPosition, row, 0.0)
            addRecordNumber(sheet, ++colPosition, row, cum.toDouble())

            colPosition = column
        }

        return column + 3
    }

    private fun addEggs(sheet: WritableSheet, data: Exports, column: Int): Int {
        var colPosition = column
        val map = (data.sortedData["eggs"] as Map<Int, Float>?) ?: HashMap()

        addCaption(sheet, colPosition, 0, "Eggs")
        // Two-column heading; colPosition is left on the damage column for its row-1 caption.
        sheet.mergeCells(colPosition, 0, ++colPosition, 0)

        addCaption(sheet, column, 1, "good")
        addCaption(sheet, colPosition, 1, "damage")

        colPosition = column
        map.onEach { entry ->
            val row = entry.key + 2

            // Egg values go in the good column, and damage is written as 0.
            addRecordNumber(sheet, colPosition, row, entry.value.toDouble())
            addRecordNumber(sheet, ++colPosition, row, 0.0)

            colPosition = column
        }

        return column + 2
    }

    private fun createSales(sheet: WritableSheet, data: ExportData) {
        addCaption(sheet, 0, 0, "Date")
        addCaption(sheet, 1, 0, "Item")
        addCaption(sheet, 2, 0, "Quantity")
        addCaption(sheet, 3, 0, "Unit cost")
        addCaption(sheet, 4, 0, "Total")

        data.sales.forEachIndexed { index, sale: Sale ->
            var i = 0

            val row = index + 1
            addLabel(sheet, i++, row, sale.date)
            addLabel(sheet, i++, row, sale.item)
            addNumber(sheet, i++, row, sale.quantity.toDouble())
            addNumber(sheet, i++, row, sale.rate.toDouble())
            addNumber(sheet, i, row, sale.totalAmount.toDouble())
        }
    }

    private fun createExpenses(sheet: WritableSheet, data: ExportData) {
        addCaption(sheet, 0, 0, "Date")
        addCaption(sheet, 1, 0, "Category")
        addCaption(sheet, 2, 0, "Description")
        addCaption(sheet, 3, 0, "Amount")

        data.expenses.forEachIndexed { index, expense ->
            var i = 0

            val row = index + 1
            addLabel(sheet, i++, row, expense.date)
            addLabel(sheet, i++, row, expense.category)
            addLabel(sheet, i++, row, expense.description)
            addNumber(sheet, i, row, expense.amount.toDouble())
        }
    }

    private fun addCaption(sheet: WritableSheet, column: Int, row: Int, label: String) {
        // Captions use the bold format, so formattingConfig must have run first.
        sheet.addCell(Label(column, row, label, arialBold))
    }

    private fun addNumber(sheet: WritableSheet, column: Int, row: Int, value: Double) {
        sheet.addCell(jxl.write.Number(column, row, value, arial))
    }

    private fun addRecordNumber(sheet: WritableSheet, column: Int, row: Int, value: Double) {
        // Week rows get a fresh format on each call, with a yellow background and the same font
        // and border but without the plain format's alignment settings.
        val format: WritableCellFormat
        if (isWeek(row)) {
            format = WritableCellFormat().apply {
                setBackground(Colour.VERY_LIGHT_YELLOW)
                setFont(arial11pt)
                setBorder(Border.ALL, BorderLineStyle.THIN, Colour.GRAY_50)
                wrap = true
            }
        } else {
            format = arial
        }

        sheet.addCell(jxl.write.Number(column, row, value, format))
    }

    private fun addLabel(sheet: WritableSheet, column: Int, row: Int, s: String) {
        sheet.addCell(Label(column, row, s, arial))
    }

    private fun addRecordLabel(sheet: WritableSheet, column: Int, row: Int, s: String) {
        val format: WritableCellFormat
        if (isWeek(row)) {
            format = WritableCellFormat().apply {
                setBackground(Colour.VERY_LIGHT_YELLOW)
                setFont(arial11pt)
                setBorder(Border.ALL, BorderLineStyle.THIN, Colour.GRAY_50)
                wrap = true
            }
        } else {
            format = arial
        }

        sheet.addCell(Label(column, row, s, format))
    }

    /**
     * Both formats use Arial 11 with thin grey borders and wrapping; the bold one uses JUSTIFY
     * alignment instead of GENERAL.
     */
    private fun formattingConfig() {
        arial = WritableCellFormat(arial11pt).apply {
            setBorder(Border.ALL, BorderLineStyle.THIN, Colour.GRAY_50)
            wrap = true
            alignment = Alignment.GENERAL
            verticalAlignment = VerticalAlignment.CENTRE
        }

        val boldArial = WritableFont(
            WritableFont.ARIAL, 11,
            WritableFont.BOLD, false,
            UnderlineStyle.NO_UNDERLINE
        )
        arialBold = WritableCellFormat(boldArial).apply {
            alignment = Alignment.JUSTIFY
            verticalAlignment = VerticalAlignment.CENTRE
            setBorder(Border.ALL, BorderLineStyle.THIN, Colour.GRAY_50)
            wrap = true
        }

        CellView().apply {
            setFormat(arial)
            setFormat(arialBold)
            setAutosize(true)
        }
    }

    /**
     * True for rows 1, 8, 15 and so on. Data start at row 2, so rows 8, 15 and 22 (Days 7, 14 and
     * 21) are highlighted, while row 1 holds only captions, which never use this check.
     */
    private fun isWeek(row: Int): Boolean {
        // days in a week
        val value = 7

        return row != 0 && (row - 1) % value == 0
    }
}
