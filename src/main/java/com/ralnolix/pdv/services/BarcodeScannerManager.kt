package com.ralnolix.pdv.services

import androidx.activity.result.ActivityResultLauncher
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Scanner de código de barras via câmera usando a lib zxing-android-embedded.
 *
 * Uso:
 *   BarcodeScannerManager.start(launcher = barcodeLauncher)
 */
object BarcodeScannerManager {

    /**
     * The scan result arrives through the launcher's registered callback, not as a return value
     * here.
     */
    fun start(launcher: ActivityResultLauncher<ScanOptions>) {
        launcher.launch(
            ScanOptions()
                .setPrompt("Escaneie o código do produto")
                .setBeepEnabled(true)
                .setOrientationLocked(true)
        )
    }
}
