/*
 * The app's start on this machine: MainActivity launched under Robolectric (its host here) with the
 * stand-ins of this folder: the chain node (the wallet of the standard test phrase "abandon x11 about"
 * funded with 100 UNM and 50 XUNM), the Keystore and the WebView's message channel. Prints the texts
 * of the first screen and saves a picture of it where Robolectric's native graphics load (x86_64).
 * Run as the README says; not a test (surefire's default patterns skip it).
 */
package network.unicrium.wallet.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import java.math.BigInteger
import network.unicrium.wallet.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    @get:Rule(order = 0) val standIns = object : ExternalResource() {
        override fun before() {
            AndroidKeyStoreStub.install()
            println("Chain stand-in at ${ChainNode.start()}")
            val unm = BigInteger.TEN.pow(18)
            ChainNode.fund("0x9858EfFD232B4033E47d90003D41EC34EcaEda94", unm * BigInteger.valueOf(100))
            ChainNode.fundToken(ChainNode.XUNM, "0x9858EfFD232B4033E47d90003D41EC34EcaEda94", unm * BigInteger.valueOf(50))
        }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        compose.waitForIdle()
        val nodes = compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        println("First screen: ${compose.activity.screen.value::class.simpleName}")
        for (n in nodes) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [field] " + it.text) }
        }
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") {
            println("No picture: Robolectric's native graphics load only on x86_64.")
            return
        }
        val out = File("target/start.png").absoluteFile
        compose.runOnUiThread {
            val v = compose.activity.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Picture of the first screen: $out")
    }
}
