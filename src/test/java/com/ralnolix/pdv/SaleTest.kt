/*
 * Drives the operator's sale screen and the dashboard. Tests add items by barcode and quantity,
 * then check cart lines, totals, refusals, the receipt preview and the sales and stock recorded in
 * the database. The add helper fills both fields before pressing the add button. stock and
 * setStock read and write stock straight through the DAO, so a test can let the cart exceed what
 * is in stock. Money strings are built with toBRL, so the expected text uses the same currency
 * format as the screen.
 */
package com.ralnolix.pdv

import android.app.Activity
import android.content.Intent
import android.view.View
import com.github.mikephil.charting.charts.BarChart
import com.ralnolix.pdv.data.model.Sale
import com.ralnolix.pdv.ui.dashboard.DashboardActivity
import com.ralnolix.pdv.ui.sales.SaleActivity
import com.ralnolix.pdv.util.toBRL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SaleTest : AppTest() {
    private fun open() = signIn("operador").let { start(SaleActivity::class.java) }

    private fun SaleActivity.add(barcode: String, quantity: String) {
        type(R.id.barcodeInput, barcode)
        type(R.id.quantityInput, quantity)
        click(R.id.addButton)
    }

    /**
     * The cart adapter's item count is what the tests wait on to know an add has been applied.
     */
    private fun SaleActivity.cartSize() = list(R.id.cartRecycler).adapter!!.itemCount

    private fun stock(barcode: String) = runBlocking { db.productDao().findByBarcode(barcode)!!.stock }

    /**
     * Changes stock behind the screen's back; the open activity is not notified.
     */
    private fun setStock(barcode: String, stock: Int) = runBlocking {
        db.productDao().updateStock(db.productDao().findByBarcode(barcode)!!.id, stock)
    }

    @Test
    fun addToCartShowsLineAndTotal() {
        val screen = open()
        screen.add("789100000001", "2")
        waitUntil { screen.cartSize() == 1 }
        // A non-numeric quantity is accepted as 1, as the "1 x" line checked below shows.
        screen.add("789100000003", "abc")
        waitUntil { screen.cartSize() == 2 }
        // Arroz 5kg costs 27.90, so 2 units make 55.80.
        assertTrue(screenText(screen.list(R.id.cartRecycler)).contains("Arroz 5kg\n2 x ${27.90.toBRL()} = ${55.80.toBRL()}"))
        assertTrue(screenText(screen.list(R.id.cartRecycler)).contains("Leite Integral\n1 x"))
        // 61.29 = 55.80 + 5.49, the price of one Leite Integral.
        assertEquals(61.29.toBRL(), screen.textOf(R.id.totalValue))
    }

    @Test
    fun addToCartRefusals() {
        val screen = open()
        // A deactivated product is refused with the not-found message.
        runBlocking { db.productDao().deactivate(db.productDao().findByBarcode("789100000002")!!.id) }
        screen.add("789100000002", "1")
        waitForText(screen, "Produto não encontrado")
        // 789100000001 starts with 12 in stock, so 13 is refused and the message states the
        // available amount.
        screen.add("789100000001", "13")
        waitForText(screen, "Estoque insuficiente. Disponível: 12")
        setStock("789100000003", 0)
        screen.add("789100000003", "1")
        waitForText(screen, "Produto sem estoque")
        // No message is awaited for a blank barcode; the cart is still empty because every earlier
        // add was refused.
        screen.add(" ", "1")
        idle()
        assertEquals(0, screen.cartSize())
    }

    @Test
    fun scanFillsBarcodeAndAddsProduct() {
        val screen = open()
        screen.click(R.id.scanButton)
        val scan = shadowOf(screen).nextStartedActivityForResult.intent
        // The scan result alone puts the product in the cart; add is never pressed.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "789100000003"))
        waitUntil { screen.cartSize() == 1 }
        assertTrue(screenText(screen.list(R.id.cartRecycler)).contains("Leite Integral"))
    }

    @Test
    fun printPutsReceiptInPreview() {
        val screen = open()
        screen.add("789100000001", "2")
        waitUntil { screen.cartSize() == 1 }
        screen.click(R.id.printButton)
        // The preview is read right after the click, without waiting.
        val receipt = screen.textOf(R.id.receiptPreview)
        assertTrue(receipt, receipt.startsWith("======== Cliente ========\nCUPOM NÃO FISCAL"))
        // Each line is name and quantity, then the line total, followed by a blank line and the
        // TOTAL.
        assertTrue(receipt.contains("Arroz 5kg x2\n${55.80.toBRL()}\n\nTOTAL: ${55.80.toBRL()}"))
    }

    @Test
    fun finishRecordsSalesAndLowersStock() {
        val screen = open()
        screen.add("789100000001", "2")
        waitUntil { screen.cartSize() == 1 }
        screen.add("789100000003", "3")
        waitUntil { screen.cartSize() == 2 }
        // After 3 units of Leite Integral are in the cart, its stock drops to 1; finishing still
        // records both sales and its stock ends at 0, while Arroz goes from 12 to 10.
        setStock("789100000003", 1)
        screen.click(R.id.finishButton)
        // A second tap cannot land while the sale is being recorded.
        assertFalse(screen.findViewById<View>(R.id.finishButton).isEnabled)
        waitForText(screen, "Venda finalizada com sucesso")
        // Re-enabled once the sale has been recorded.
        assertTrue(screen.findViewById<View>(R.id.finishButton).isEnabled)
        // Leite Integral was added second but is listed first.
        assertEquals(listOf("Leite Integral", "Arroz 5kg"), runBlocking { db.saleDao().getAll() }.map { it.productName })
        assertEquals(listOf(10, 0), listOf(stock("789100000001"), stock("789100000003")))
        assertEquals(0, screen.cartSize())
        // After finishing, both the cart and the total are reset.
        assertEquals(0.0.toBRL(), screen.textOf(R.id.totalValue))
    }

    @Test
    fun dashboardShowsStoredFiguresAndLatestSales() {
        signIn("admin")
        // Eight sales priced 1 to 8 give revenue 1+2+…+8 = 36 and a sale count of 8.
        runBlocking { (1..8).forEach { db.saleDao().insert(Sale(productName = "P$it", barcode = "$it", quantity = 1, price = it.toDouble(), totalPrice = it.toDouble())) } }
        // With this stock, the dashboard counts 1 low-stock product out of 3.
        setStock("789100000003", 5)
        val dashboard = start(DashboardActivity::class.java)
        val chart = dashboard.findViewById<BarChart>(R.id.salesChart)
        waitUntil { chart.data != null }
        assertEquals(listOf(36.0.toBRL(), "8", "1", "3"), listOf(R.id.revenueValue, R.id.salesValue, R.id.lowStockValue, R.id.productsValue).map { dashboard.textOf(it) })
        // The chart holds seven bars, sales 2 to 8, so the first sale is left out.
        assertEquals((2..8).map { it.toFloat() }, chart.data!!.dataSets.single().entries.map { it.y })
        assertFalse(chart.description.isEnabled)
    }
}
