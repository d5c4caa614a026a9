/*
 * Shows and manages the product catalogue: a form adds products, each list row offers stock, price
 * and deactivation dialogs, and a button exports products to a multi-page PDF. Database calls run
 * in lifecycleScope coroutines. After every write, loadProducts reloads the list, passing the
 * current search text where the write came from a dialog. PDF export is gated by license state,
 * which onResume refreshes before updateExportUi sets the button's visibility. The document picker
 * hands a Uri to exportProductsPdf, which draws pages with drawPageHeader and writes them out.
 */
package com.ralnolix.pdv.ui.products

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.journeyapps.barcodescanner.ScanContract
import com.ralnolix.pdv.auth.SessionManager
import com.ralnolix.pdv.data.AppDatabase
import com.ralnolix.pdv.data.model.Product
import com.ralnolix.pdv.databinding.ActivityProductsBinding
import com.ralnolix.pdv.licensing.LicenseManager
import com.ralnolix.pdv.licensing.LicenseStorage
import com.ralnolix.pdv.services.BarcodeScannerManager
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class ProductActivity : AppCompatActivity() {

    /**
     * Lazy, so AppDatabase.get(this) runs on first use after the activity is attached, not while
     * the object is being constructed.
     */
    private val db by lazy { AppDatabase.get(this) }
    private val session by lazy { SessionManager(this) }
    private val licenseStorage by lazy { LicenseStorage(this) }
    private val licenseManager by lazy { LicenseManager(this, licenseStorage) }

    /**
     * The adapter is built once, on first access in onCreate, so isAdmin() is read only at that
     * moment; a role change needs the activity to be recreated.
     */
    private val adapter by lazy {
        ProductAdapter(
            isAdmin = session.isAdmin(),
            onAdjustStock = { showAdjustStockDialog(it) },
            onAdjustPrice = { showAdjustPriceDialog(it) },
            onDelete = { softDelete(it) }
        )
    }

    private lateinit var binding: ActivityProductsBinding

    /**
     * Registered as a field because registerForActivityResult must run before the activity starts;
     * a cancelled scan gives null contents and leaves the barcode field untouched.
     */
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { binding.barcodeInput.setText(it) }
    }

    private val exportPdfLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        // A null uri means the picker was cancelled. Export always uses getAll, so the search text
        // shown on screen has no effect on the PDF.
        lifecycleScope.launch {
            val products = db.productDao().getAll()
            val ok = exportProductsPdf(uri, products)
            Snackbar.make(
                binding.root,
                if (ok) "PDF exportado com sucesso" else "Falha ao exportar PDF",
                Snackbar.LENGTH_LONG
            ).show()
        }
    }

    /**
     * The Brazilian currency format renders a price such as 12.5 with the real symbol and a comma
     * decimal, i.e. 12,50.
     */
    private val currencyFormat by lazy { NumberFormat.getCurrencyInstance(Locale("pt", "BR")) }
    private val dateFormat by lazy { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProductsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.productsRecycler.layoutManager = LinearLayoutManager(this)
        binding.productsRecycler.adapter = adapter

        binding.scanBarcodeButton.setOnClickListener { BarcodeScannerManager.start(scanLauncher) }
        // An empty or blank search box makes loadProducts fall back to getAll.
        binding.searchButton.setOnClickListener { lifecycleScope.launch { loadProducts(binding.searchInput.text?.toString().orEmpty()) } }
        binding.exportPdfButton.setOnClickListener {
            // The license is checked again at click time, because it may change after onResume set
            // the button's visibility.
            if (!canExportPdf()) {
                Snackbar.make(binding.root, "Exportação em PDF disponível apenas com licença ativa", Snackbar.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // The timestamp only makes the suggested file name unique; the user can still rename
            // it in the picker.
            exportPdfLauncher.launch("produtos_${System.currentTimeMillis()}.pdf")
        }
        binding.saveProductButton.setOnClickListener {
            // The admin check is repeated here, independent of the flag the adapter captured.
            if (!session.isAdmin()) {
                Snackbar.make(binding.root, "Somente administrador pode cadastrar produtos", Snackbar.LENGTH_LONG).show()
                return@setOnClickListener
            }

            val name = binding.nameInput.text?.toString()?.trim().orEmpty()
            val barcode = binding.barcodeInput.text?.toString()?.trim().orEmpty()
            // The comma is replaced so "12,50" parses to 12.5; an unparsable price silently
            // becomes 0.0 instead of blocking the save.
            val price = binding.priceInput.text?.toString()?.replace(',', '.')?.toDoubleOrNull() ?: 0.0
            val stock = binding.stockInput.text?.toString()?.toIntOrNull() ?: 0
            // An empty minimum stock falls back to 5, the same value clearForm writes back into
            // the field.
            val minStock = binding.minStockInput.text?.toString()?.toIntOrNull() ?: 5
            if (name.isBlank() || barcode.isBlank()) {
                Snackbar.make(binding.root, "Preencha nome e código de barras", Snackbar.LENGTH_LONG).show()
                return@setOnClickListener
            }
            lifecycleScope.launch {
                db.productDao().insert(
                    Product(
                        name = name,
                        barcode = barcode,
                        price = price,
                        stock = stock,
                        minimumStock = minStock
                    )
                )
                // Runs only after insert returns, so the form is cleared and the list refreshed
                // once the row is written.
                clearForm()
                // Reloads without the search text, so the full list is shown even if a filter was
                // typed.
                loadProducts()
                Snackbar.make(binding.root, "Produto salvo com sucesso", Snackbar.LENGTH_LONG).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // License validation must finish before updateExportUi so the button reflects fresh
        // status; this also runs on returning from the scanner or the picker.
        lifecycleScope.launch {
            licenseManager.validateOnlineIfNeeded()
            updateExportUi()
            loadProducts()
        }
    }

    /**
     * Both the stored status string and the manager's activation check must agree before export is
     * allowed.
     */
    private fun canExportPdf(): Boolean = licenseStorage.status == "ACTIVE" && licenseManager.isActivated()

    private fun updateExportUi() {
        binding.exportPdfButton.visibility = if (canExportPdf()) View.VISIBLE else View.GONE
    }

    private fun clearForm() {
        binding.nameInput.setText("")
        binding.barcodeInput.setText("")
        binding.priceInput.setText("")
        binding.stockInput.setText("")
        binding.minStockInput.setText("5")
    }

    /**
     * Whitespace-only queries count as blank and list everything; the label shows the size of
     * whichever list was loaded.
     */
    private suspend fun loadProducts(query: String = "") {
        val products = if (query.isBlank()) db.productDao().getAll() else db.productDao().search(query)
        adapter.submit(products)
        binding.productCountLabel.text = "${products.size} produtos"
    }

    private fun showAdjustStockDialog(product: Product) {
        val input = EditText(this)
        input.setText(product.stock.toString())
        AlertDialog.Builder(this)
            .setTitle("Ajustar estoque")
            .setMessage("Nova quantidade para ${product.name}")
            .setView(input)
            .setPositiveButton("Salvar") { _, _ ->
                val newStock = input.text.toString().toIntOrNull() ?: product.stock
                // newStock falls back to the current stock on unparsable input, so a bad entry
                // rewrites the old value; the reload keeps the active search filter.
                lifecycleScope.launch {
                    db.productDao().updateStock(product.id, newStock)
                    loadProducts(binding.searchInput.text?.toString().orEmpty())
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun showAdjustPriceDialog(product: Product) {
        val input = EditText(this)
        input.setText(product.price.toString())
        AlertDialog.Builder(this)
            .setTitle("Alterar preço")
            .setMessage("Novo preço para ${product.name}")
            .setView(input)
            .setPositiveButton("Salvar") { _, _ ->
                val newPrice = input.text.toString().replace(',', '.').toDoubleOrNull() ?: product.price
                // Same pattern as the stock dialog: commas become dots, and invalid text keeps the
                // existing price.
                lifecycleScope.launch {
                    db.productDao().updatePrice(product.id, newPrice)
                    loadProducts(binding.searchInput.text?.toString().orEmpty())
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Confirms first, then calls deactivate on the product's id instead of removing the row.
     */
    private fun softDelete(product: Product) {
        AlertDialog.Builder(this)
            .setTitle("Excluir produto")
            .setMessage("Deseja desativar ${product.name}?")
            .setPositiveButton("Excluir") { _, _ ->
                lifecycleScope.launch {
                    db.productDao().deactivate(product.id)
                    loadProducts(binding.searchInput.text?.toString().orEmpty())
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Returns true only when an output stream opened and writeTo finished; any exception inside
     * runCatching becomes false, and the document is closed in either case.
     */
    private fun exportProductsPdf(uri: Uri, products: List<Product>): Boolean {
        val pdf = PdfDocument()
        return runCatching {
            val margin = 32
            // 595 by 842 is the A4 page size in PDF points.
            val pageWidth = 595
            val pageHeight = 842
            val lineHeight = 20

            val headerPaint = Paint().apply {
                isFakeBoldText = true
                textSize = 16f
            }
            val textPaint = Paint().apply { textSize = 11f }
            val miniPaint = Paint().apply { textSize = 10f }

            var pageNumber = 1
            var pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
            var page = pdf.startPage(pageInfo)
            var canvas = page.canvas
            // drawPageHeader returns the baseline for the first product. With margin 32 and
            // lineHeight 20: title at 52, client at 72, date at 92, rule at 116, returning 136.
            var y = drawPageHeader(
                canvas = canvas,
                headerPaint = headerPaint,
                textPaint = textPaint,
                smallPaint = miniPaint,
                margin = margin,
                pageWidth = pageWidth,
                lineHeight = lineHeight,
                pageNumber = pageNumber
            )

            products.forEachIndexed { index, product ->
                if (y > pageHeight - 72) {
                    // The current page is finished before the next one is started, since only one
                    // page is open at a time.
                    pdf.finishPage(page)
                    pageNumber += 1
                    pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
                    page = pdf.startPage(pageInfo)
                    canvas = page.canvas
                    y = drawPageHeader(
                        canvas = canvas,
                        headerPaint = headerPaint,
                        textPaint = textPaint,
                        smallPaint = miniPaint,
                        margin = margin,
                        pageWidth = pageWidth,
                        lineHeight = lineHeight,
                        pageNumber = pageNumber
                    )
                }

                canvas.drawText("${index + 1}. ${product.name}", margin.toFloat(), y.toFloat(), textPaint)
                canvas.drawText("Código: ${product.barcode}", margin.toFloat(), (y + lineHeight).toFloat(), miniPaint)
                canvas.drawText("Preço: ${currencyFormat.format(product.price)}", margin.toFloat(), (y + lineHeight * 2).toFloat(), miniPaint)
                canvas.drawText("Estoque: ${product.stock}", margin.toFloat(), (y + lineHeight * 3).toFloat(), miniPaint)
                // The separator is drawn at y+80, so the last item on a page (y 736) ends its rule
                // at 816, inside the 842 height.
                canvas.drawLine(margin.toFloat(), (y + lineHeight * 4).toFloat(), (pageWidth - margin).toFloat(), (y + lineHeight * 4).toFloat(), miniPaint)
                y += lineHeight * 5
            }

            pdf.finishPage(page)
            // A null stream makes the result false; use closes the stream after writing.
            contentResolver.openOutputStream(uri)?.use { pdf.writeTo(it) } ?: return@runCatching false
            true
        }.getOrDefault(false).also {
            // Frees the document's resources whether the export succeeded or failed.
            pdf.close()
        }
    }

    /**
     * Draws the title, licensed client name, generation time and page number at the top of a page,
     * then a rule, and returns the y where the first product line should go. Because Date() is
     * taken per call, pages generated across a minute boundary can show different times.
     */
    private fun drawPageHeader(
        canvas: Canvas,
        headerPaint: Paint,
        textPaint: Paint,
        smallPaint: Paint,
        margin: Int,
        pageWidth: Int,
        lineHeight: Int,
        pageNumber: Int
    ): Int {
        var y = margin + 20
        canvas.drawText("Relatório de produtos", margin.toFloat(), y.toFloat(), headerPaint)
        y += lineHeight
        canvas.drawText("Cliente: ${licenseStorage.clientName}", margin.toFloat(), y.toFloat(), textPaint)
        y += lineHeight
        canvas.drawText("Gerado em: ${dateFormat.format(Date())}", margin.toFloat(), y.toFloat(), smallPaint)
        // The page label starts 60 units left of the right margin, at x = 595-32-60 = 503.
        canvas.drawText("Página $pageNumber", (pageWidth - margin - 60).toFloat(), y.toFloat(), smallPaint)
        y += lineHeight + 4
        canvas.drawLine(margin.toFloat(), y.toFloat(), (pageWidth - margin).toFloat(), y.toFloat(), textPaint)
        return y + lineHeight
    }
}
