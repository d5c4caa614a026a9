package com.ralnolix.pdv.services

import com.ralnolix.pdv.data.model.Sale
import java.text.NumberFormat
import java.util.Locale

/**
 * Monta o texto do cupom para impressão.
 */
object BluetoothPrinterManager {

    /**
     * Formata o conteúdo de um cupom para texto simples a ser impresso.
     *
     * @param storeName  Nome da loja no cabeçalho
     * @param items      Itens da venda
     * @param total      Total gerado
     */
    fun buildReceipt(storeName: String, items: List<Sale>, total: Double): String {
        // Currency format for pt-BR, e.g. 12.5 becomes "R$ 12,50" (the separator after R$ may be a
        // non-breaking space).
        val fmt = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))
        return buildList {
            add("======== $storeName ========")
            add("CUPOM NÃO FISCAL")
            add("")
            items.forEach { s ->
                add("${s.productName} x${s.quantity}")
                add(fmt.format(s.totalPrice))
            }
            add("")
            // The printed total is the passed value, not a sum of the item lines, so the caller
            // keeps them consistent.
            add("TOTAL: ${fmt.format(total)}")
            add("Obrigado pela preferência!")
        }.joinToString("\n")
    }
}
