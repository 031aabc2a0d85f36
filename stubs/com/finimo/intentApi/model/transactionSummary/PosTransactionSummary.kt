// Stand-in for the payment SDK's transaction model (no registry serves it).
package com.finimo.intentApi.model.transactionSummary

data class PosTransactionSummary(
    val transactionId: String,
    val type: PosTransactionType,
    val amount: Long,
    val externalPosData: Map<String, String>,
    /** For a refund, the transaction it refunds. */
    val originalTransactionId: String? = null,
)

enum class PosTransactionType { SALE, REFUND }
