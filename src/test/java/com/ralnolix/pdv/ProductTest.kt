/*
 * Drives the product screen under Robolectric and checks both what it shows and what the database
 * holds. Each test signs in, starts ProductActivity and waits for the count label to show the
 * expected total, so later steps never act on a list that hasn't loaded. The tests then fill
 * inputs, press buttons or row actions and answer dialogs. Rows are read back by barcode through
 * the product DAO. The tests cover required fields, admin-only saving, search, stock and price
 * edits, deactivation, scanner results and the licence-gated PDF export.
 */
package com.ralnolix.pdv

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.ralnolix.pdv.data.model.Product
import com.ralnolix.pdv.ui.products.ProductActivity
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProductTest : AppTest() {
    /**
     * The default count of 3 matches the three products the database starts with; the export test
     * passes 8 after inserting five more.
     */
    private fun open(username: String = "admin", count: Int = 3) = signIn(username).let { start(ProductActivity::class.java) }.also {
        waitUntil { it.textOf(R.id.productCountLabel) == "$count produtos" }
    }

    /**
     * The !! makes a missing barcode fail the test at once instead of handing null to an
     * assertion.
     */
    private fun product(barcode: String) = runBlocking { db.productDao().findByBarcode(barcode)!! }

    @Test
    fun addSavesProductAndClearsForm() {
        val screen = open()
        screen.type(R.id.nameInput, "Café 500g")
        screen.click(R.id.saveProductButton)
        // Only the name is filled, so saving is refused with the required-fields message and
        // nothing is stored.
        waitForText(screen, "Preencha nome e código de barras")

        screen.type(R.id.barcodeInput, "789100000009")
        // The price is typed with a comma as decimal separator and is expected back below as 12.5.
        screen.type(R.id.priceInput, "12,50")
        screen.type(R.id.stockInput, "7")
        screen.type(R.id.minStockInput, "2")
        screen.click(R.id.saveProductButton)
        // The label going from 3 to 4 shows the insert finished before the row is read back.
        waitUntil { screen.textOf(R.id.productCountLabel) == "4 produtos" }
        val saved = product("789100000009")
        // The row is stored as active although the form never sets that flag.
        assertEquals(listOf("Café 500g", 12.5, 7, 2, true), listOf(saved.name, saved.price, saved.stock, saved.minimumStock, saved.active))
        // After saving, name and barcode are emptied but minimum stock returns to 5, not to the 2
        // that was typed.
        assertEquals(listOf("", "", "5"), listOf(R.id.nameInput, R.id.barcodeInput, R.id.minStockInput).map { screen.textOf(it) })
    }

    @Test
    fun nonAdminCannotAdd() {
        // A non-admin account; the save is refused before any insert, as the unchanged count of 3
        // shows.
        val screen = open("operador")
        screen.type(R.id.nameInput, "Café")
        screen.type(R.id.barcodeInput, "1")
        screen.click(R.id.saveProductButton)
        waitForText(screen, "Somente administrador pode cadastrar produtos")
        assertEquals(3, runBlocking { db.productDao().count() })
    }

    @Test
    fun searchNarrowsByNameOrBarcode() {
        val screen = open()
        // "feij" matches one name, "78910000000" is part of all three barcodes, the full
        // "789100000003" matches one, and a single space brings back all 3, so a blank query does
        // not filter.
        for ((query, count) in listOf("feij" to 1, "78910000000" to 3, "789100000003" to 1, " " to 3)) {
            screen.type(R.id.searchInput, query)
            screen.click(R.id.searchButton)
            waitUntil { screen.textOf(R.id.productCountLabel) == "$count produtos" }
        }
        // The last query was blank, so the list again holds every row.
        assertTrue(screenText(screen.list(R.id.productsRecycler)).contains("Leite Integral"))
    }

    @Test
    fun adapterActionsAdjustStockPriceAndDeactivate() {
        val screen = open()
        // Row 0 holds barcode 789100000001; it is set to 30 and its price to 29,90 through the row
        // dialogs.
        screen.clickItem(R.id.productsRecycler, 0, R.id.adjustStockButton)
        submitDialog("30")
        waitUntil { product("789100000001").stock == 30 }
        screen.clickItem(R.id.productsRecycler, 0, R.id.adjustPriceButton)
        submitDialog("29,90")
        waitUntil { product("789100000001").price == 29.9 }
        screen.clickItem(R.id.productsRecycler, 0, R.id.adjustStockButton)
        // Reopening the stock dialog shows the current stock, 30, as its only input.
        assertEquals("30", inputs(latestDialog().window!!.decorView).single().text.toString())
        // Closed without submitting, so stock stays at 30.
        latestDialog().dismiss()

        // Deleting row 1 (789100000002) only deactivates it: the row stays in the table with
        // active false while the count drops to 2 and the list hides it.
        screen.clickItem(R.id.productsRecycler, 1, R.id.deleteButton)
        submitDialog()
        waitUntil { screen.textOf(R.id.productCountLabel) == "2 produtos" }
        assertFalse(product("789100000002").active)
        assertFalse(screenText(screen.list(R.id.productsRecycler)).contains("Feijão"))
    }

    @Test
    fun scanFillsBarcodeAndCancelLeavesIt() {
        val screen = open()
        screen.click(R.id.scanBarcodeButton)
        // Robolectric records the scanner intent instead of launching it, and receiveResult hands
        // a result back to the activity.
        val scan = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals("com.google.zxing.client.android.SCAN", scan.action)
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "7890001"))
        assertEquals("7890001", screen.textOf(R.id.barcodeInput))

        screen.click(R.id.scanBarcodeButton)
        // A cancelled scan with no data leaves the earlier code in the field.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("7890001", screen.textOf(R.id.barcodeInput))
    }

    @Test
    fun exportPdfNeedsActiveLicence() {
        val trial = open()
        // In the trial state the button is hidden, yet a direct click still gives the licence
        // message.
        assertEquals(View.GONE, trial.findViewById<View>(R.id.exportPdfButton).visibility)
        trial.click(R.id.exportPdfButton)
        waitForText(trial, "Exportação em PDF disponível apenas com licença ativa")

        activeLicence()
        // 3 seeded products plus these 5 make 8 entries, which the export spreads over two pages.
        runBlocking { (1..5).forEach { db.productDao().insert(Product(name = "Pão $it", barcode = "7000$it", price = 1.0, stock = 1)) } }
        val screen = open(count = 8)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.exportPdfButton).visibility)
        screen.click(R.id.exportPdfButton)
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        assertEquals("application/pdf", request.type)
        val target = Uri.parse("content://docs/produtos.pdf")
        val saved = ByteArrayOutputStream()
        // When the activity opens this Uri for writing, the shadow resolver returns saved, so the
        // PDF bytes end up there.
        shadowOf(context.contentResolver).registerOutputStream(target, saved)
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, Intent().setData(target))
        waitForText(screen, "PDF exportado com sucesso")
        // Decoded as ISO-8859-1 because ShadowPdfDocument writes its text and structure in
        // Latin-1.
        val pdf = saved.toString("ISO-8859-1")
        assertTrue(pdf.startsWith("%PDF"))
        // The trailing " /" matches each page object but not the /Type /Pages node.
        assertEquals(2, Regex("/Type /Page /").findAll(pdf).count())
        assertTrue(pdf, "(1. Arroz 5kg)" in pdf && "(8. Pão 5)" in pdf && "(Preço: R$\u00a027,90)" in pdf)
    }
}
