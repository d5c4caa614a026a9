package com.ralnolix.pdv.util

import android.net.Uri
import android.widget.ImageView
import java.text.NumberFormat
import java.util.Locale

// Shows the stored logo URI; null clears the image.
fun ImageView.loadLocalUri(uri: String?) {
    if (uri == null) setImageDrawable(null) else setImageURI(Uri.parse(uri))
}

// pt-BR currency, e.g. 12.5 becomes "R$ 12,50".
fun Double.toBRL(): String = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(this)
