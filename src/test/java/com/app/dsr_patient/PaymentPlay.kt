/*
 * Holds the helpers PaymentTest and PaymentExample share. PostingWebView keeps the form
 * WebViewActivity posts, and playPage carries that form to the backend's gateway path so the page
 * result reaches the activity through its HTMLOUT interface. Answer records whatever MainActivity
 * replies to Dart.
 */
package com.app.dsr_patient

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import backend.PaymentBackend
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView

// The Dart side and the WebView's renderer, played for the tests and the example.

class Answer : MethodChannel.Result {
  var text: String? = null
  /**
   * A null or non-String result throws here.
   */
  override fun success(result: Any?) { text = result as String }
  /**
   * Folds an error into one string: code SDKERROR with message Error:All Parameters are required
   * gives SDKERROR: Error:All Parameters are required.
   */
  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { text = "$errorCode: $errorMessage" }
  override fun notImplemented() { text = "notImplemented" }
}

// ShadowWebView records no postUrl: this one does.
@Implements(WebView::class)
class PostingWebView : ShadowWebView() {
  var posted: Pair<String, ByteArray>? = null

  @Implementation
  protected fun postUrl(url: String, postData: ByteArray) {
    posted = url to postData
  }
}

fun paymentJson(rsaUrl: String, txnId: String = "T1", amount: String = "100"): JSONObject = JSONObject()
  .put("access_code", "AC1").put("txnId", txnId).put("merchant_id", "M1").put("phone", "90").put("email", "e")
  .put("name", "N").put("amount", amount).put("surl", "https://app.example/ok").put("furl", "https://app.example/fail")
  .put("rsa_url", rsaUrl)

// Dart calls `method`; gives the intent that MainActivity started, if any.
fun dart(main: MainActivity, method: String, data: String, answer: Answer): Intent? {
  main.flutterEngine.dartExecutor.send("com.app.dsr_patient", MethodCall(method, mapOf("data" to data)), answer)
  // Takes the next activity started for result and consumes it; null when the call started none.
  return shadowOf(main).nextStartedActivityForResult?.intent
}

fun idleUntil(done: () -> Boolean) {
  // Gives up after 30 seconds; the 10 ms sleep lets the backend's HTTP threads progress between
  // looper runs.
  val end = System.currentTimeMillis() + 30000
  while (!done()) {
    check(System.currentTimeMillis() < end) { "timed out" }
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(10)
  }
}

/**
 * Looks only at the most recent dialog, so a later dialog with another title hides an earlier
 * error.
 */
fun errorDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { shadowOf(it).title == "Error!!!" }

// The renderer's part: posts the form to the gateway stand-in, finishes the payment page and hands its body
// to HTMLOUT as the page's script does. Gives the body.
fun playPage(webView: WebView, backend: PaymentBackend): String {
  val shadow = Shadow.extract<PostingWebView>(webView)
  val connection = URL(backend.url("/transaction/initTrans")).openConnection() as HttpURLConnection
  connection.doOutput = true
  // Sends exactly the bytes WebViewActivity posted, so the gateway decrypts the same enc_val;
  // throws if nothing was posted.
  connection.outputStream.use { it.write(shadow.posted!!.second) }
  val body = connection.inputStream.bufferedReader().readText()
  // Finishing the payment page is what makes WebViewActivity load the
  // javascript:window.HTMLOUT.processHTML( URL, as PaymentTest checks.
  shadow.webViewClient.onPageFinished(webView, backend.url("/patient/payment"))
  processHtml(shadow, body)
  return body
}

fun processHtml(webView: ShadowWebView, body: String) {
  val htmlOut = webView.getJavascriptInterface("HTMLOUT")
  htmlOut.javaClass.getMethod("processHTML", String::class.java).invoke(htmlOut, body)
}
