package com.ralnolix.pdv.util

import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import java.text.NumberFormat
import java.util.Locale

// Shows the logo stored as a local file URI; null clears the image.
fun ImageView.loadLocalUri(uri: String?) {
    // Only the path of the URI is read. If decodeFile cannot read it, it returns null, which also
    // clears the image.
    setImageBitmap(uri?.let { BitmapFactory.decodeFile(Uri.parse(it).path) })
}

// pt-BR currency, e.g. 12.5 becomes "R$ 12,50".
fun Double.toBRL(): String = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(this)
