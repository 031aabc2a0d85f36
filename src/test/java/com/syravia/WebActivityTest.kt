/*
 * Drives WebActivity under Robolectric by calling its PaymentInterface object directly and reading
 * back the last script it evaluated in the WebView. Each test gets a fresh activity, but
 * FinimoPaymentApp is a singleton whose transactions are never cleared here, so the checks rely on
 * ids, caps and order rather than totals.
 */
package com.syravia

import android.os.Looper.getMainLooper
import android.webkit.ConsoleMessage
import android.webkit.WebView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.finimo.intentApi.FinimoInterface
import com.finimo.intentApi.model.transactionSummary.PosTransactionType
import com.finimo.paymentapp.FinimoPaymentApp

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {

    /**
     * Sits above the properties since Kotlin runs initializers in order, so the reset happens
     * before the activity is built.
     */
    init {
        // The SDK outlives a test: each test starts unbound.
        FinimoInterface.setFinimoBinder(null)
    }

    private val controller = Robolectric.buildActivity(WebActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.webView)!!
    /**
     * The object the page reaches as PaymentInterface; tests call it in the page's place.
     */
    private val page = shadowOf(webView).getJavascriptInterface("PaymentInterface") as WebActivity.FinimoJavaScriptInterface

    /**
     * Runs what setup posted to the main looper, such as a deferred service connection.
     */
    init {
        shadowOf(getMainLooper()).idle()
    }

    /** The argument of the last call into the page, made to [function]. */
    private fun sentTo(function: String): String {
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script, script.startsWith("$function('") && script.endsWith("')"))
        // For alertError('missing amount'), the 12 characters of alertError(' and the closing ')
        // are cut, leaving missing amount.
        return script.substring(function.length + 2, script.length - 2)
    }

    private fun sale(json: String): JSONObject {
        page.startSale(json)
        return JSONObject(sentTo("alertSaleTransactionResponse"))
    }

    @Test
    fun start() {
        assertEquals("file:///android_asset/web_page.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(activity.assets.open("web_page.html").reader().readText().contains("PaymentInterface."))
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(FinimoPaymentApp, FinimoInterface.paymentApp)
    }

    @Test
    fun pageUpkeep() {
        val client = shadowOf(webView).webChromeClient
        val spinner = activity.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)!!
        client.onProgressChanged(webView, 40)
        assertTrue(spinner.isRefreshing)
        client.onProgressChanged(webView, 100)
        assertFalse(spinner.isRefreshing)
        // Console messages are consumed, returning true, and logged under the SyraVia tag with
        // their line number.
        assertTrue(client.onConsoleMessage(ConsoleMessage("hello", "page", 3, ConsoleMessage.MessageLevel.LOG)))
        assertTrue(ShadowLog.getLogsForTag("SyraVia").any { it.msg.contains("hello -- From line 3") })
    }

    @Test
    fun sale() {
        val sale = sale("""{"amount":"1250","externalPosData":{"table":"7"}}""")
        assertEquals(1250, sale.getLong("amount"))
        assertEquals("7", sale.getJSONObject("externalPosData").getString("table"))
        assertNotEquals(sale.getString("transactionId"), sale("""{"amount":"1250"}""").getString("transactionId"))
        // Empty, zero and non-numeric amounts get one plain-text error, not the JSON that
        // payment-app errors carry.
        for (amount in listOf("", "0", "abc")) {
            page.startSale("""{"amount":"$amount"}""")
            assertEquals("missing amount", sentTo("alertError"))
        }
    }

    @Test
    fun refund() {
        // No sale has been made in this activity yet, so there is nothing to fall back to.
        page.startRefund("""{"amount":"500"}""")
        assertEquals("missing transaction id", sentTo("alertError"))
        val saleId = sale("""{"amount":"900"}""").getString("transactionId")
        // Without an id the refund goes to the sale just made.
        page.startRefund("""{"amount":"500"}""")
        val refund = JSONObject(sentTo("alertRefundTransactionResponse"))
        assertEquals(saleId, refund.getString("originalTransactionId"))
        // An id the payment app never recorded is refused there, and that error arrives as JSON
        // with a message field.
        page.startRefund("""{"amount":"500","transactionId":"nope"}""")
        assertEquals("unknown transaction id nope", JSONObject(sentTo("alertError")).getString("message"))
    }

    @Test
    fun lastTransaction() {
        val saleId = sale("""{"amount":"700"}""").getString("transactionId")
        page.lastTransaction()
        val found = JSONArray(sentTo("alertTransactionResponse"))
        assertEquals(1, found.length())
        assertEquals(saleId, found.getJSONObject(0).getString("transactionId"))
    }

    @Test
    fun search() {
        // There are 27 sales in all, 26 of them for 1250: the reply stops at 25, and with no
        // filter the 300 sale, made last, comes first.
        repeat(26) { sale("""{"amount":"1250"}""") }
        sale("""{"amount":"300"}""")
        page.searchTransaction("""{"amount":"1250"}""")
        val found = JSONArray(sentTo("alertTransactionResponse"))
        assertEquals(25, found.length())
        assertTrue((0 until 25).all { found.getJSONObject(it).getLong("amount") == 1250L })
        page.searchTransaction("{}")
        val all = JSONArray(sentTo("alertTransactionResponse"))
        assertEquals(25, all.length())
        assertEquals(300, all.getJSONObject(0).getLong("amount"))
    }

    @Test
    fun prepareNextTransaction() {
        page.prepareNextTransaction()
        assertEquals(PosTransactionType.SALE, FinimoPaymentApp.preparedType)
    }

    @Test
    fun reconnectAndClose() {
        // With the binder dropped, the call fails in the payment layer and the error comes back as
        // JSON.
        activity.onServiceDisconnected(null)
        page.startSale("""{"amount":"100"}""")
        assertEquals("payment app not connected", JSONObject(sentTo("alertError")).getString("message"))
        // Pause and stop come first so the lifecycle order holds; restarting rebinds, and idling
        // delivers the posted connection.
        controller.pause().stop().restart()
        shadowOf(getMainLooper()).idle()
        assertEquals(100, sale("""{"amount":"100"}""").getLong("amount"))
        controller.pause().stop().destroy()
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertNull(FinimoInterface.paymentApp)
    }
}
