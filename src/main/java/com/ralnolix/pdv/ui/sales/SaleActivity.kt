/*
 * Runs a point-of-sale screen where a barcode, scanned or typed, is looked up in the local
 * database, checked for being active and in stock, and added as a Sale line to an in-memory cart.
 * The cart list drives the adapter and the formatted total. Print only fills a receipt preview
 * from the cart and the licensed client name. Finish records each line and lowers product stock,
 * then empties the cart.
 */
package com.ralnolix.pdv.ui.sales

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.journeyapps.barcodescanner.ScanContract
import com.ralnolix.pdv.data.AppDatabase
import com.ralnolix.pdv.data.model.Sale
import com.ralnolix.pdv.databinding.ActivitySalesBinding
import com.ralnolix.pdv.licensing.LicenseStorage
import com.ralnolix.pdv.services.BarcodeScannerManager
import com.ralnolix.pdv.services.BluetoothPrinterManager
import com.ralnolix.pdv.util.toBRL
import kotlinx.coroutines.launch

class SaleActivity : AppCompatActivity() {
    private val db by lazy { AppDatabase.get(this) }
    private val adapter = CartAdapter()
    private val cart = mutableListOf<Sale>()
    private lateinit var binding: ActivitySalesBinding
    private val licenseStorage by lazy { LicenseStorage(this) }

    /**
     * ScanContract gives null contents when the scan is cancelled, so nothing is added then.
     */
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let {
            binding.barcodeInput.setText(it)
            findProductAndAdd(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySalesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.cartRecycler.layoutManager = LinearLayoutManager(this)
        binding.cartRecycler.adapter = adapter
        // Quantity starts at one and is reset to one after every add and every finished sale.
        binding.quantityInput.setText("1")

        binding.scanButton.setOnClickListener { BarcodeScannerManager.start(scanLauncher) }
        binding.addButton.setOnClickListener { findProductAndAdd(binding.barcodeInput.text?.toString().orEmpty()) }
        binding.printButton.setOnClickListener {
            // Printing writes the receipt text into the preview only, with the total summed from
            // the cart lines.
            val total = cart.sumOf { it.totalPrice }
            binding.receiptPreview.setText(BluetoothPrinterManager.buildReceipt(licenseStorage.clientName, cart, total))
        }
        binding.finishButton.setOnClickListener {
            // Off until the sale is recorded, so a second tap cannot record the same cart again.
            binding.finishButton.isEnabled = false
            lifecycleScope.launch {
                // A copy is walked, since a product added while these calls are suspended changes
                // the cart.
                cart.toList().forEach { sale ->
                    val product = db.productDao().findByBarcode(sale.barcode)
                    // Lines whose product is gone or no longer active are neither recorded nor
                    // deducted, yet they are still cleared with the rest of the cart.
                    if (product != null && product.active) {
                        db.saleDao().insert(sale)
                        // Stock is clamped at zero, e.g. stock 2 with a line of 3 becomes 0, not
                        // -1.
                        db.productDao().update(product.copy(stock = (product.stock - sale.quantity).coerceAtLeast(0), updatedAt = System.currentTimeMillis()))
                    }
                }
                cart.clear()
                adapter.submit(cart)
                updateTotal()
                binding.quantityInput.setText("1")
                Snackbar.make(binding.root, "Venda finalizada com sucesso", Snackbar.LENGTH_LONG).show()
                binding.finishButton.isEnabled = true
            }
        }
    }

    private fun findProductAndAdd(barcode: String) {
        if (barcode.isBlank()) return
        // Blank or non-numeric input falls back to 1, and "0" or "-3" are raised to 1.
        val quantity = binding.quantityInput.text?.toString()?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        lifecycleScope.launch {
            val product = db.productDao().findByBarcode(barcode)
            if (product == null || !product.active) {
                Snackbar.make(binding.root, "Produto não encontrado", Snackbar.LENGTH_LONG).show()
                return@launch
            }
            if (product.stock <= 0) {
                Snackbar.make(binding.root, "Produto sem estoque", Snackbar.LENGTH_LONG).show()
                return@launch
            }
            // Only this line's quantity is compared with the stored stock, e.g. stock 5 and
            // quantity 6 shows "Disponível: 5".
            if (quantity > product.stock) {
                Snackbar.make(binding.root, "Estoque insuficiente. Disponível: ${product.stock}", Snackbar.LENGTH_LONG).show()
                return@launch
            }
            cart.add(Sale(productName = product.name, barcode = product.barcode, quantity = quantity, price = product.price, totalPrice = quantity * product.price))
            // The adapter receives a snapshot, so later changes to the cart do not alter the list
            // it holds.
            adapter.submit(cart.toList())
            updateTotal()
            binding.barcodeInput.setText("")
            binding.quantityInput.setText("1")
        }
    }

    private fun updateTotal() {
        // The shown total is recomputed from every cart line on each change, formatted by toBRL.
        binding.totalValue.text = cart.sumOf { it.totalPrice }.toBRL()
    }
}
