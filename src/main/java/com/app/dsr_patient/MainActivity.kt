/*
 * Bridges a Flutter method channel to a native payment screen. Flutter calls "initiatePayment"
 * with a JSON string, and startPayment copies its fields into intent extras and launches
 * WebViewActivity for a result. The channel's result callback is kept in pendingResult until
 * onActivityResult answers it once, either with a JSON string of data, status and message or with
 * an error, and then clears it.
 */
package com.app.dsr_patient

import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import org.json.JSONObject

class MainActivity : FlutterActivity() {
  /**
   * Channel reply still waiting for the payment screen to return; handleMethodCall sets it for
   * each call and onActivityResult clears it after answering.
   */
  private var pendingResult: MethodChannel.Result? = null
  private val appPackage = "com.app.dsr_patient"

  companion object {
    private var defaultText: String = ""
    private var lastResult: MethodChannel.Result? = null

    //This is the method call from Flutter
    private fun handleMethodCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
      // Stored before the method name is checked, so even an unknown method replaces whatever
      // result was pending.
      activity.pendingResult = result
      lastResult = result
      when {
        call.method == "initiatePayment" -> {
          val data = call.argument<String>("data")
          activity.startPayment(result, data)
        }
        else -> {
          result.notImplemented()
        }
      }
    }
  }

  /**
   * Each getString throws if its key is missing, so any absent field ends in the catch below and
   * the channel gets "SDKERROR" instead of a launched screen.
   */
  private fun startPayment(result: MethodChannel.Result, data: String?) {
    try {
      val jsonObject = JSONObject(data)
      val accessCode = jsonObject.getString("access_code")
      val orderId = jsonObject.getString("txnId")
      val merchantId = jsonObject.getString("merchant_id")
      val mobileNumber = jsonObject.getString("phone")
      val billingEmail = jsonObject.getString("email")
      val billingName = jsonObject.getString("name")
      val cur = "INR"
      val amount = jsonObject.getString("amount")
      val surl = jsonObject.getString("surl")
      val furl = jsonObject.getString("furl")
      val rsaKeyUrl = jsonObject.getString("rsa_url")

      // Only these four values are tested for emptiness; the rest may be empty and are still
      // forwarded.
      if (accessCode == "" || merchantId == "" || cur == "" || amount == "") {
        throw Exception("All Parameters are required")
      } else {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("access_code", accessCode)
        intent.putExtra("merchant_id", merchantId)
        intent.putExtra("order_id", orderId)
        intent.putExtra("currency", cur)
        intent.putExtra("amount", amount)
        intent.putExtra("redirect_url", surl)
        intent.putExtra("cancel_url", furl)
        intent.putExtra("rsa_key_url", rsaKeyUrl)
        intent.putExtra("billing_name", billingName)
        intent.putExtra("billing_email", billingEmail)
        intent.putExtra("billing_tel", mobileNumber)
        intent.putExtra("mobile_number", mobileNumber)
        intent.putExtra("billing_country", "India")
        // Request code 1 is the only code onActivityResult acts on.
        startActivityForResult(intent, 1)
      }
    } catch (e: Exception) {
      e.printStackTrace()
      // Answers the channel directly, but pendingResult still holds this result.
      result.error("SDKERROR", "Error:${e.message}", "Error")
    }
  }

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    GeneratedPluginRegistrant.registerWith(flutterEngine)
    // The channel is named after the package string, and every call on it is routed through
    // handleMethodCall with this activity.
    MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      appPackage
    ).setMethodCallHandler(
      { call: MethodCall, result: MethodChannel.Result ->
        handleMethodCall(
          this,
          call,
          result
        )
      }
    )
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Results for other request codes return early and leave pendingResult untouched.
    if (requestCode != 1) return
    when {
      // WebViewActivity uses result code 1 on every path that calls setResult. For example, status
      // "Success" gives {"data":"<body text>","status":"Success","message":"Transaction
      // Successful!"}. A screen closed without setResult reports RESULT_CANCELED and lands in the
      // error branch.
      resultCode == 1 && data != null -> {
        val out = JSONObject()
        out.put("data", data.getStringExtra("data"))
        out.put("status", data.getStringExtra("status"))
        out.put("message", data.getStringExtra("message"))
        pendingResult?.success(out.toString())
      }
      else -> {
        pendingResult?.error("RESPONSE ERROR", "Error: UNKNOWN", "Error")
      }
    }
    // Cleared so a later result cannot answer the same channel call a second time.
    pendingResult = null
  }

}
