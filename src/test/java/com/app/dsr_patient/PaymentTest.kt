package com.app.dsr_patient

import android.app.Activity
import android.content.Intent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The jobs through MainActivity as Dart reaches it.
@RunWith(RobolectricTestRunner::class)
class PaymentTest {
  private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val answer = Answer()

  private fun initiate(json: String) = dart(main, "initiatePayment", json, answer)

  @Test
  fun initiatePaymentStartsWebViewActivity() {
    val intent = initiate(paymentJson("u").toString())!!
    assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
    assertEquals("T1", intent.getStringExtra("order_id"))
    assertEquals("INR", intent.getStringExtra("currency"))
    assertEquals("https://app.example/ok", intent.getStringExtra("redirect_url"))
    assertEquals("https://app.example/fail", intent.getStringExtra("cancel_url"))
  }

  @Test
  fun badCallsAnswerErrors() {
    assertNull(initiate(paymentJson("u").apply { remove("rsa_url") }.toString()))
    assertEquals("SDKERROR: Error:No value for rsa_url", answer.text)
    assertNull(initiate(paymentJson("u", amount = "").toString()))
    assertEquals("SDKERROR: Error:All Parameters are required", answer.text)
    assertNull(dart(main, "getPayment", "", answer))
    assertEquals("notImplemented", answer.text)
  }

  @Test
  fun paymentResultAnswersDart() {
    val intent = initiate(paymentJson("u").toString())!!
    shadowOf(main).receiveResult(intent, 1, Intent().putExtra("data", "{}").putExtra("status", "Success").putExtra("message", "M"))
    assertEquals("""{"data":"{}","status":"Success","message":"M"}""", answer.text)
    shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null)
    assertEquals("RESPONSE ERROR: Error: UNKNOWN", answer.text)
  }
}
