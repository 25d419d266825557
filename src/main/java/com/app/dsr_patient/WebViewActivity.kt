/*
 * Runs a gateway payment inside a WebView. onCreate posts the access code and order id to the
 * RSA-key URL with Volley, and RsaKeyResponseListener stores the returned key and starts
 * PaymentTask. PaymentTask encrypts the amount and currency off the main thread, then posts the
 * whole form with that encrypted value to the gateway's transaction page. When a page whose URL
 * contains "/patient/payment" finishes loading, injected JavaScript hands the body text to
 * processHTML, which finishes with result code 1. The failure paths also finish with code 1 and
 * status "Error". launchIntent, rsaKey and encryptedData are the state these steps share, read in
 * that order.
 */
package com.app.dsr_patient

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.app.dsr_patient.utility.LoadingDialog
import com.app.dsr_patient.utility.RsaUtility
import com.app.dsr_patient.utility.ServiceUtility
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import org.json.JSONObject

class WebViewActivity : Activity() {
  /**
   * Filled from the "rsakey" field of the key response before PaymentTask starts.
   */
  var rsaKey: String? = null
  /**
   * Stays null unless doInBackground accepts the key; sent as enc_val.
   */
  var encryptedData: String? = null
  lateinit var launchIntent: Intent
  lateinit var requestQueue: RequestQueue

  /**
   * Newlines are stripped from the message. The optional action runs after OK is pressed, and
   * callers use it to finish with an error result.
   */
  fun showErrorDialog(text: String, action: (() -> Unit)?) {
    AlertDialog.Builder(this).create().apply {
      setTitle("Error!!!")
      setMessage(text.replace("\n", ""))
      setButton(DialogInterface.BUTTON_POSITIVE, "OK") { di, _ ->
        di.cancel()
        action?.invoke()
      }
      show()
    }
  }

  /**
   * The request gets a 30000 ms timeout and one retry. A fresh queue is created here, and
   * onDestroy stops it.
   */
  fun requestRsaKey(accessCode: String?, orderId: String?) {
    LoadingDialog.show(this,"Loading...")
    val rsaKeyUrl = launchIntent.getStringExtra("rsa_key_url")
    val strReq = RsaKeyRequest(accessCode, orderId, rsaKeyUrl, RsaKeyResponseListener(this), RsaKeyErrorListener(this))
    strReq.setRetryPolicy(DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
    requestQueue = Volley.newRequestQueue(this)
    requestQueue.add(strReq)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_web_view)
    // Kept in a field so PaymentTask and the listeners can read the extras set by MainActivity.
    launchIntent = intent
    requestRsaKey(launchIntent.getStringExtra("access_code"), launchIntent.getStringExtra(
      "order_id"))
  }

  override fun onDestroy() {
    super.onDestroy()
    requestQueue.stop()
  }

  /**
   * Shows the loader, encrypts on a worker thread, then builds the WebView and posts the form on
   * the main thread in onPostExecute.
   */
  inner class PaymentTask : AsyncTask<Void?, Void?, Void?>() {
    override fun onPreExecute() {
      super.onPreExecute()
      LoadingDialog.show(this@WebViewActivity,"Loading...")
    }

    override fun doInBackground(vararg params: Void?): Void? {
      val key = ServiceUtility.checkNull(rsaKey)
      // A key that is empty or contains "ERROR" skips encryption, so encryptedData keeps its
      // previous value.
      if (key != "" && "ERROR" !in key) {
        val stringBuffer = StringBuffer("")
        stringBuffer.append(ServiceUtility.addToPostParams("amount", launchIntent.getStringExtra("amount")))
        stringBuffer.append(ServiceUtility.addToPostParams("currency", launchIntent.getStringExtra("currency")))
        // Drops the last character of the joined parameters before the string is encrypted.
        val encryptionString = stringBuffer.substring(0, stringBuffer.length - 1)
        encryptedData = RsaUtility.encrypt(encryptionString, rsaKey)
      }
      return null
    }

    override fun onPostExecute(result: Void?) {
      super.onPostExecute(result)
      LoadingDialog.dismiss()
      val webview = findViewById<WebView>(R.id.webview)
      webview.settings.javaScriptEnabled = true
      // Registered as "HTMLOUT", the same name the script in onPageFinished calls.
      webview.addJavascriptInterface(object {
        @JavascriptInterface
        fun processHTML(html: String) {
          val intent = Intent()
          try {
            // The page body must be JSON with "order_status"; anything else falls to the catch
            // with status "Error".
            val json = JSONObject(html)
            val orderStatus = json.getString("order_status")
            var message: String? = ""
            when {
              // Substring tests run in this order. "Success" maps to "Transaction Successful!",
              // but a status containing both "Failure" and "Success" maps to "Transaction
              // Declined!" because Failure is tested first.
              orderStatus.indexOf("Failure") != -1 -> {
                message = "Transaction Declined!"
              }
              orderStatus.indexOf("Success") != -1 -> {
                message = "Transaction Successful!"
              }
              orderStatus.indexOf("Aborted") != -1 -> {
                message = "Transaction Cancelled!"
              }
              else -> {
                message = "Status Not Known!"
              }
            }

            intent.putExtra("status", orderStatus)
            intent.putExtra("message", message)
            intent.putExtra("data", html)

          } catch (e: Exception) {
            intent.putExtra("status", "Error")
            intent.putExtra("message", e.message)
            intent.putExtra("data", html)
          }
          // Result code 1 is what MainActivity's onActivityResult expects.
          setResult(1, intent)
          finish()
        }
      }, "HTMLOUT")
      webview.setWebViewClient(object : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
          super.onPageStarted(view, url, favicon)
          // The loader is shown on every page start and dismissed when that page finishes.
          LoadingDialog.show(this@WebViewActivity,"Loading...")
        }
        override fun onPageFinished(view: WebView, url: String) {
          super.onPageFinished(webview, url)
          LoadingDialog.dismiss()
          // Only return pages are read; the script passes the body's innerText to processHTML.
          if ("/patient/payment" in url) {
            webview.loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementsByTagName('body')[0].innerText);")
          }
        }
      })
      try {
        // Every value is URL-encoded as UTF-8, and enc_val carries the encrypted amount and
        // currency.
        val postData: String =
          "access_code=" + URLEncoder.encode(launchIntent.getStringExtra("access_code"), "UTF-8") +
            "&merchant_id=" + URLEncoder.encode(launchIntent.getStringExtra("merchant_id"), "UTF-8") +
            "&order_id=" + URLEncoder.encode(launchIntent.getStringExtra("order_id"), "UTF-8") +
            "&redirect_url=" + URLEncoder.encode(launchIntent.getStringExtra("redirect_url"), "UTF-8") +
            "&cancel_url=" + URLEncoder.encode(launchIntent.getStringExtra("cancel_url"), "UTF-8") +
            "&enc_val=" + URLEncoder.encode(encryptedData, "UTF-8") +
            "&billing_name=" + URLEncoder.encode(launchIntent.getStringExtra("billing_name"), "UTF-8") +
            "&billing_tel=" + URLEncoder.encode(launchIntent.getStringExtra("billing_tel"), "UTF-8") +
            "&billing_email=" + URLEncoder.encode(launchIntent.getStringExtra("billing_email"), "UTF-8") +
            "&mobile_number=" + URLEncoder.encode(launchIntent.getStringExtra("mobile_number"), "UTF-8") +
            "&billing_country=" + URLEncoder.encode(launchIntent.getStringExtra("billing_country"), "UTF-8")
        webview.postUrl("https://secure.ccavenue.com/transaction/initTrans", postData.toByteArray(Charsets.UTF_8))
      } catch (e: UnsupportedEncodingException) {
        e.printStackTrace()
        val intent = Intent()
        intent.putExtra("status", "Error")
        intent.putExtra("message", e.message)
        setResult(1, intent)
        finish()
      }
    }
  }

  /**
   * Handles the key response on the main thread and decides between starting PaymentTask and
   * showing an error.
   */
  class RsaKeyResponseListener (private val activity: WebViewActivity) : Response.Listener<String> {
    override fun onResponse(response: String?) {
      LoadingDialog.dismiss()
      if (response != null && response != "") {
        try {
          val json = JSONObject(response)
          activity.rsaKey = json.getString("rsakey")
        } catch (e: Exception) {
          // A body that is not JSON or lacks "rsakey" is sent to the error listener, which
          // finishes the screen.
          return RsaKeyErrorListener(activity).onErrorResponse(VolleyError(e))
        }
        // A key containing "!ERROR!", or an empty one, is shown in a dialog and returned as the
        // error message once OK is pressed.
        if (activity.rsaKey != null && activity.rsaKey!!.contains("!ERROR!") || activity.rsaKey!!.length == 0) {
          activity.showErrorDialog(activity.rsaKey!!) {
            val intent = Intent()
            intent.putExtra("status", "Error")
            intent.putExtra("message", activity.rsaKey)
            activity.setResult(1, intent)
            activity.finish()
          }
        } else {
          activity.PaymentTask().execute()
        }
      } else {
        // Runs on a null or empty response. rsaKey is still unset here, so the message extra is
        // whatever it held before.
        activity.showErrorDialog("No response") {
          val intent = Intent()
          intent.putExtra("status", "Error")
          intent.putExtra("message", activity.rsaKey)
          activity.setResult(1, intent)
          activity.finish()
        }
      }
    }
  }

  /**
   * Unlike the response listener, this finishes at once without a dialog, with the error's string
   * as the message.
   */
  class RsaKeyErrorListener (private val activity: WebViewActivity) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
      LoadingDialog.dismiss()
      val intent = Intent()
      intent.putExtra("status", "Error")
      intent.putExtra("message", error.toString())
      activity.setResult(1, intent)
      activity.finish()
    }
  }

  /**
   * A form POST whose body fields come from getParams, which Volley calls when it builds the
   * request.
   */
  class RsaKeyRequest(private val accessCode: String?, private val orderId: String?, url: String?, listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
    StringRequest(Request.Method.POST, url, listener, errorListener) {

    override fun getParams(): MutableMap<String, String?> {
      val params = HashMap<String, String?>()
      params.put("access_code", accessCode)
      params.put("order_id", orderId)
      return params
    }
  }
}
