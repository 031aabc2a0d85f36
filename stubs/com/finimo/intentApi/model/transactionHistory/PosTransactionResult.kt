// Stand-in for the payment SDK's history model (no registry serves it): a look-up gives the transactions.
package com.finimo.intentApi.model.transactionHistory

import com.finimo.intentApi.model.transactionSummary.PosTransactionSummary

typealias PosTransactionResult = PosTransactionSummary

enum class PosTransactionLookupParameters { TRANSACTION_AMOUNT, TRANSACTION_RESULT_COUNT }
