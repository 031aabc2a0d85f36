/*
 * Hosts a bundled HTML page in a WebView and lets its script start sales, refunds and transaction
 * lookups through a bridge object exposed as PaymentInterface. Script calls land on
 * FinimoJavaScriptInterface, which parses the JSON argument, fills a builder from
 * com.finimo.intentApi and starts the request. Results come back through the listener callbacks on
 * the same object, which serialize them with Gson and call a matching global function in the page
 * on the UI thread. The activity binds through FinimoInterface in onStart and releases it in
 * onDestroy or on disconnect, tracking this in isBound.
 */
package com.syravia

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.finimo.intentApi.FinimoInterface
import com.finimo.intentApi.builder.PrepareNextTransaction
import com.finimo.intentApi.builder.Refund
import com.finimo.intentApi.builder.Sale
import com.finimo.intentApi.builder.TransactionLookup
import com.finimo.intentApi.callback.RefundTransactionListener
import com.finimo.intentApi.callback.SaleTransactionListener
import com.finimo.intentApi.callback.TransactionListener
import com.finimo.intentApi.model.error.IntentError
import com.finimo.intentApi.model.transactionHistory.PosTransactionLookupParameters
import com.finimo.intentApi.model.transactionHistory.PosTransactionResult
import com.finimo.intentApi.model.transactionSummary.PosTransactionSummary
import com.finimo.intentApi.model.transactionSummary.PosTransactionType
import com.finimo.paymentapp.FinimoIntentInterface
import com.google.gson.Gson
import com.syravia.databinding.ActivityWebBinding

import org.json.JSONObject

@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
class WebActivity : AppCompatActivity(), ServiceConnection {

    private lateinit var binding: ActivityWebBinding
    private lateinit var finimoJavaScriptInterface: FinimoJavaScriptInterface
    /**
     * Null until a sale response arrives in this activity instance; startRefund falls back to it
     * when the page sends no transactionId.
     */
    var lastTransactionId: String? = null
    /**
     * Becomes true only in onServiceConnected, so onStart retries binding and onDestroy skips the
     * release until the connection has actually arrived.
     */
    private var isBound: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityWebBinding.inflate(layoutInflater)

        setContentView(binding.root)

        finimoJavaScriptInterface = FinimoJavaScriptInterface(this)

        // Objects added here are injected on the next page load, so this must come before loadUrl
        // for the page to see window.PaymentInterface.
        binding.webView.addJavascriptInterface(finimoJavaScriptInterface, "PaymentInterface")
        binding.webView.settings.javaScriptEnabled = true
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.webView, true)

        binding.webView.webViewClient = WebViewClient()
        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // The refresh spinner follows page load progress: any value below 100 shows it,
                // and 100 clears it, including after a pull-to-refresh reload.
                binding.swipeContainer.isRefreshing = newProgress != 100
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                val builder = StringBuilder()

                builder.append("${consoleMessage.messageLevel()}: ")
                    .append(consoleMessage.message())
                    .append(" -- From line ")
                    .append("${consoleMessage.lineNumber()} ")
                    .append("of ${consoleMessage.sourceId()}")

                Log.i("SyraVia", builder.toString())
                // Returning true marks the message as handled, so the WebView does not also log it
                // itself.
                return true
            }
        }

        binding.swipeContainer.setOnRefreshListener {
            binding.webView.reload()
        }

        runOnUiThread {
            // The bridge methods can only be called by this page once it has loaded.
            binding.webView.loadUrl("file:///android_asset/web_page.html")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        binding.webView.destroy()
        if (isBound) {
            // The service is released only if onServiceConnected had marked it bound.
            FinimoInterface.destroy(this, this)
            isBound = false
        }
    }

    /**
     * One instance is both the object script calls and the listener passed to every builder, so
     * all responses return here. It is nested, not inner, so it reaches the activity only through
     * the passed reference.
     */
    class FinimoJavaScriptInterface(private val activity: WebActivity) :
        SaleTransactionListener, RefundTransactionListener, TransactionListener {

        private val gson = Gson()

        /**
         * The text becomes a single-quoted string argument to the page's alertError function. The
         * call is posted to the UI thread because evaluateJavascript must run there, while bridge
         * and listener calls may not.
         */
        private fun sendError(error: String) {
            activity.runOnUiThread {
                Log.d("SyraVia", "alertError - $error")
                activity.binding.webView.evaluateJavascript("alertError('$error')", null)
            }
        }

        /*
         * Called when an error occurs
         */
        override fun alertError(error: IntentError) {
            Log.d("SyraVia", "alertError - $error")
            // The error is sent to the page as Gson JSON rather than in its toString form.
            sendError(gson.toJson(error))
        }

        /*
         * Called from the JavaScript to initiate a Sale transaction
         */
        @JavascriptInterface
        fun startSale(jsonString: String) {
            Log.d("SyraVia", "startSale - $jsonString")

            val data = JSONObject(jsonString)

            // The amount must be present, non-blank and parse to a nonzero long. For example,
            // "abc" gives optLong 0 and is rejected, while 1250 passes unchanged.
            if (data.has("amount") && !data.optString("amount").isNullOrBlank() && data.optLong("amount") != 0L) {

                val builder = Sale.Builder(activity, this)

                // Each externalPosData entry is copied into a string map; getString coerces
                // non-string values, so {"table":7} becomes "table" to "7".
                if (data.has("externalPosData")) {
                    val map = mutableMapOf<String, String>()

                    val jsonObj = data.getJSONObject("externalPosData")
                    val keyItr = jsonObj.keys()

                    while (keyItr.hasNext()) {
                        val key = keyItr.next()
                        val value = jsonObj.getString(key)
                        map.put(key, value)
                    }

                    builder.setExternalPosData(map)
                }

                val sale = builder.build()
                // After the check above, getLong cannot fail here.
                sale.startTransaction(data.getLong("amount"))
            } else {
                sendError("missing amount")
            }
        }

        override fun alertSaleTransactionResponse(response: PosTransactionSummary) {
            activity.runOnUiThread {
                Log.d("SyraVia", "alertSaleTransactionResponse - $response")
                // The id is kept so that a later startRefund without a transactionId refunds this
                // sale.
                activity.lastTransactionId = response.transactionId
                activity.binding.webView.evaluateJavascript("alertSaleTransactionResponse('${gson.toJson(response)}')",
                    null)
            }
        }

        /*
         * Called from the JavaScript to initiate a Refund transaction
         */
        @JavascriptInterface
        fun startRefund(jsonString: String) {
            Log.d("SyraVia", "startRefund - $jsonString")

            val data = JSONObject(jsonString)

            // The builder is created before validation and is simply dropped when a check fails.
            val builder = Refund.Builder(activity, this)

            // The id from the JSON is used when it is non-blank; otherwise the last sale's id is
            // used. If both are missing, the page gets "missing transaction id" and no refund
            // starts.
            val transactionId =
                if (!data.optString("transactionId").isNullOrBlank()) data.getString("transactionId") else activity.lastTransactionId
            if (!transactionId.isNullOrBlank()) {
                // The same amount rule as startSale applies, and it is checked only after a
                // transaction id is found.
                if (data.has("amount") && !data.optString("amount").isNullOrBlank() && data.optLong("amount") != 0L) {

                    if (data.has("externalPosData")) {
                        val map = mutableMapOf<String, String>()

                        val jsonObj = data.getJSONObject("externalPosData")
                        val keyItr = jsonObj.keys()

                        while (keyItr.hasNext()) {
                            val key = keyItr.next()
                            val value = jsonObj.getString(key)
                            map.put(key, value)
                        }

                        builder.setExternalPosData(map)
                    }

                    val refund = builder.build()
                    refund.refundTransaction(data.getLong("amount"), transactionId)
                } else {
                    sendError("missing amount")
                }
            } else {
                sendError("missing transaction id")
            }
        }

        override fun alertRefundTransactionResponse(response: PosTransactionSummary) {
            Log.d("SyraVia", "alertRefundTransactionResponse - $response")
            activity.runOnUiThread {
                activity.binding.webView.evaluateJavascript("alertRefundTransactionResponse('${gson.toJson(response)}')",
                    null)
            }
        }

        /*
         * Called to look up the last transaction
         */
        @JavascriptInterface
        fun lastTransaction() {
            // No argument is needed; the result arrives in alertTransactionLookupResponse.
            val builder = TransactionLookup.Builder(activity, this)
            val transaction = builder.build()

            transaction.lastTransaction()
        }

        /*
         * Called to search for a previous transaction
         */
        @JavascriptInterface
        fun searchTransaction(jsonString: String) {
            Log.d("SyraVia", "searchTransaction - $jsonString")

            val data = JSONObject(jsonString)

            val builder = TransactionLookup.Builder(activity, this)
            val transaction = builder.build()

            val searchMap = mutableMapOf<PosTransactionLookupParameters, Any>()
            // The amount is passed as the string the page sent, and it is included only when the
            // key exists.
            if (data.has("amount")) searchMap[PosTransactionLookupParameters.TRANSACTION_AMOUNT] =
                data.getString("amount")
            // The number of results is fixed at 25 on every search.
            searchMap[PosTransactionLookupParameters.TRANSACTION_RESULT_COUNT] = 25

            transaction.searchTransaction(searchMap)
        }

        @JavascriptInterface
        fun prepareNextTransaction() {
            Log.e("TAG", "prepareNextTransaction: ")
            // Only SALE is prepared, and no listener is attached, so nothing is reported back to
            // the page.
            PrepareNextTransaction.Builder(activity)
                .build()
                .startProcess(
                    PosTransactionType.SALE
                )
        }

        /**
         * Both lastTransaction and searchTransaction report here. A null list serializes as the
         * text null, which the page receives as 'null'.
         */
        override fun alertTransactionLookupResponse(listOfTransactions: MutableList<PosTransactionResult>?) {
            Log.d("SyraVia", "alertLastTransactionResponse - $listOfTransactions")
            activity.runOnUiThread {
                activity.binding.webView.evaluateJavascript("alertTransactionResponse('${gson.toJson(listOfTransactions)}')",
                    null)
            }
        }

    }

    override fun onStart() {
        super.onStart()
        // Skipping the call when already bound stops a restart from stacking another binding.
        if (!isBound) {
            bindFinimoService()
        }
    }

    private fun bindFinimoService() {
        isBound = false
        // initialize returning false means the binding request failed, and isBound stays false.
        // Success is only confirmed later by onServiceConnected.
        if (!FinimoInterface.initialize(
                this,
                this
            )
        ) {
            isBound = false
            Log.e("TAG", "onCreate: could not bind service")
        }
    }

    /**
     * Once the Finimo service has been bound, grab the service interface
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        isBound = true
        // Stub.asInterface wraps the raw binder in the generated AIDL proxy, which is handed to
        // FinimoInterface for later requests.
        FinimoInterface.setFinimoBinder(FinimoIntentInterface.Stub.asInterface(service))
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // After an unexpected disconnect, the binding is released and isBound is cleared, so the
        // next onStart binds again.
        FinimoInterface.destroy(
            this,
            this
        )
        isBound = false
    }
}
