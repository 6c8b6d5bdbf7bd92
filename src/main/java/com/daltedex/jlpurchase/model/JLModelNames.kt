package com.daltedex.jlpurchase.model

// The purchase models under the names their Kotlin callers import (the classes carry a JL prefix).
typealias PurchaseUserBalance = JLPurchaseUserBalance
typealias RestoreCoinsResponse = JLRestoreCoinsResponse
typealias RestoreCoinsRequest = JLRestoreCoinsRequest
typealias PurchaseNoAdCardRequest = JLPurchaseNoAdCardRequest
