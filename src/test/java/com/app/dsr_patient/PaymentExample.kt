/*
 * Drives one payment through MainActivity and WebViewActivity and prints what each side sees. The
 * fields come from the JSON file named by the payment system property, with rsa_url aimed at the
 * local backend. A null intent means MainActivity answered Dart without starting any activity.
 */
package com.app.dsr_patient

import android.content.DialogInterface
import android.webkit.WebView
import backend.PaymentBackend
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

// Plays the Dart side through one payment against the stand-in backend (see README).
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostingWebView::class])
class PaymentExample {
  @Test
  fun pay() {
    val backend = PaymentBackend()
    val json = JSONObject(File(System.getProperty("payment")).readText()).put("rsa_url", backend.url("/rsa"))
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val answer = Answer()
    val intent = dart(main, "initiatePayment", json.toString(), answer)
    if (intent != null) {
      val web = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
      val webView = web.findViewById<WebView>(R.id.webview)
      val posted = { Shadow.extract<PostingWebView>(webView).posted }
      // Waits for whichever ending comes first: a posted form, an error dialog, or the activity
      // finishing on its own.
      idleUntil { posted() != null || errorDialog() != null || web.isFinishing }
      posted()?.let { (url, form) ->
        println("Posted to $url: ${String(form)}")
        playPage(webView, backend)
        println("The gateway decrypted enc_val: ${backend.decrypted}")
      }
      errorDialog()?.let {
        println("Dialog: ${shadowOf(it).message}")
        it.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(web.mainLooper).idle()
      }
      // Hands the activity's result to MainActivity as the system would, and that is what makes
      // MainActivity answer Dart.
      shadowOf(main).receiveResult(intent, shadowOf(web).resultCode, shadowOf(web).resultIntent)
    }
    println("Dart receives: ${answer.text}")
    backend.stop()
  }
}
