package com.app.dsr_patient

import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

// What the Dart side does, played for the tests.

class Answer : MethodChannel.Result {
  var text: String? = null
  override fun success(result: Any?) { text = result as String }
  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { text = "$errorCode: $errorMessage" }
  override fun notImplemented() { text = "notImplemented" }
}

fun paymentJson(rsaUrl: String, txnId: String = "T1", amount: String = "100"): JSONObject = JSONObject()
  .put("access_code", "AC1").put("txnId", txnId).put("merchant_id", "M1").put("phone", "90").put("email", "e")
  .put("name", "N").put("amount", amount).put("surl", "https://app.example/ok").put("furl", "https://app.example/fail")
  .put("rsa_url", rsaUrl)

// Dart calls `method`; gives the intent that MainActivity started, if any.
fun dart(main: MainActivity, method: String, data: String, answer: Answer): Intent? {
  main.flutterEngine.dartExecutor.send("com.app.dsr_patient", MethodCall(method, mapOf("data" to data)), answer)
  return shadowOf(main).nextStartedActivityForResult?.intent
}
