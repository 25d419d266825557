/*
 * Each test gets a fresh backend and MainActivity and sends initiatePayment through the Dart
 * executor. Where a page is needed, it starts WebViewActivity with the intent MainActivity asked
 * for, then waits with idleUntil for the key fetch or the form post.
 */
package com.app.dsr_patient

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.webkit.WebView
import backend.PaymentBackend
import java.util.Base64
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

// MainActivity as Dart reaches it, WebViewActivity started with the intent that it builds.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostingWebView::class])
class PaymentTest {
  /**
   * JUnit makes a new instance per test, so every test has its own port and key map.
   */
  private val backend = PaymentBackend()
  private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val answer = Answer()

  @After
  fun stop() = backend.stop()

  private fun initiate(json: String) = dart(main, "initiatePayment", json, answer)

  /**
   * txnId becomes order_id, so an empty one makes the backend refuse the key.
   */
  private fun start(rsaUrl: String = backend.url("/rsa"), txnId: String = "T1"): WebViewActivity =
    Robolectric.buildActivity(WebViewActivity::class.java, initiate(paymentJson(rsaUrl, txnId).toString())).setup().get()

  private fun result(activity: WebViewActivity, name: String) = shadowOf(activity).resultIntent.getStringExtra(name)

  private fun posted(activity: WebViewActivity): WebView {
    val webView = activity.findViewById<WebView>(R.id.webview)
    idleUntil { Shadow.extract<PostingWebView>(webView).posted != null }
    return webView
  }

  @Test
  fun initiatePaymentStartsWebViewActivity() {
    // Shows how MainActivity maps the fields: txnId to order_id, furl to cancel_url, and a fixed
    // INR currency.
    val intent = initiate(paymentJson("u").toString())!!
    assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
    assertEquals("T1", intent.getStringExtra("order_id"))
    assertEquals("INR", intent.getStringExtra("currency"))
    assertEquals("https://app.example/fail", intent.getStringExtra("cancel_url"))
  }

  @Test
  fun badCallsAnswerErrors() {
    // Each bad call answers with code SDKERROR and starts no activity; the message carries the
    // JSON error or the empty-field check.
    assertNull(initiate(paymentJson("u").apply { remove("rsa_url") }.toString()))
    assertEquals("SDKERROR: Error:No value for rsa_url", answer.text)
    assertNull(initiate(paymentJson("u", amount = "").toString()))
    assertEquals("SDKERROR: Error:All Parameters are required", answer.text)
    assertNull(dart(main, "getPayment", "", answer))
    assertEquals("notImplemented", answer.text)
  }

  @Test
  fun fetchesTheRsaKey() {
    val activity = start()
    idleUntil { activity.rsaKey != null }
    // The activity keeps the key text as fetched: the base64 X.509 encoding of the pair the
    // backend made for T1.
    assertEquals(Base64.getEncoder().encodeToString(backend.keys["T1"]!!.public.encoded), activity.rsaKey)
  }

  @Test
  fun rsaKeyErrorsEndWithStatusError() {
    // An empty order_id makes the backend send a key that starts with !ERROR!, and the activity
    // shows it in the error dialog; confirming the dialog finishes the activity with result code 1
    // and status Error.
    val refused = start(txnId = "")
    idleUntil { errorDialog() != null }
    assertTrue(shadowOf(errorDialog()).message.startsWith("!ERROR!"))
    errorDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(refused.mainLooper).idle()
    assertTrue(refused.isFinishing)
    assertEquals(1, shadowOf(refused).resultCode)
    assertEquals("Error", result(refused, "status"))

    // A stopped backend has no listener on its port, so the fetch fails and the activity finishes
    // with Error.
    val unreachable = start(PaymentBackend().apply { stop() }.url("/rsa"))
    idleUntil { unreachable.isFinishing }
    assertEquals("Error", result(unreachable, "status"))

    val errorPage = start()
    // A reply that is not the expected JSON also ends with Error; here the listener is called
    // directly on the test thread.
    WebViewActivity.RsaKeyResponseListener(errorPage).onResponse("<html>Bad Gateway</html>")
    assertEquals("Error", result(errorPage, "status"))
  }

  @Test
  fun postsTheEncryptedForm() {
    val webView = posted(start())
    val (url, form) = Shadow.extract<PostingWebView>(webView).posted!!
    assertTrue(url.endsWith("/transaction/initTrans"))
    assertTrue(webView.settings.javaScriptEnabled)
    // The redirect URL is URL-encoded in the form, while amount and currency show up in the
    // decrypted enc_val.
    assertTrue(String(form).startsWith("access_code=AC1&merchant_id=M1&order_id=T1&redirect_url=https%3A%2F%2Fapp.example%2Fok&"))
    assertTrue(String(form).endsWith("&mobile_number=90&billing_country=India"))
    playPage(webView, backend)
    assertEquals("amount=100&currency=INR", backend.decrypted)
  }

  @Test
  fun paymentPageEndsTheActivity() {
    val activity = start()
    val webView = posted(activity)
    val declined = playPage(webView, backend)
    assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("javascript:window.HTMLOUT.processHTML("))
    assertEquals(1, shadowOf(activity).resultCode)
    // Result code 1 carries status, message and the raw page body; an unpaid backend gives Failure
    // with Transaction Declined!
    assertEquals(listOf("Failure", "Transaction Declined!", declined), listOf("status", "message", "data").map { result(activity, it) })
    backend.paid = true
    playPage(webView, backend)
    assertEquals("Transaction Successful!", result(activity, "message"))
    // Text that is not the gateway's JSON gives status Error.
    processHtml(shadowOf(webView), "Page not found")
    assertEquals("Error", result(activity, "status"))
  }

  @Test
  fun paymentResultAnswersDart() {
    val intent = initiate(paymentJson("u").toString())!!
    shadowOf(main).receiveResult(intent, 1, Intent().putExtra("data", "{}").putExtra("status", "Success").putExtra("message", "M"))
    val paid = answer.text
    assertEquals("""{"data":"{}","status":"Success","message":"M"}""", paid)
    // MainActivity leaves Dart's answer unchanged for a result under request code 2.
    main.startActivityForResult(intent, 2) // a plugin's
    shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null)
    assertEquals(paid, answer.text)
    // A cancelled result with no data for its own request answers RESPONSE ERROR with Error:
    // UNKNOWN.
    shadowOf(main).receiveResult(initiate(paymentJson("u").toString())!!, Activity.RESULT_CANCELED, null)
    assertEquals("RESPONSE ERROR: Error: UNKNOWN", answer.text)
  }
}
