/*
 * Pairs an element address with whether its incomplete timer has expired.
 */
package com.belderix.sdk.mesh.bean.provision

class TransactionStatus(var elementAddress: Int, var isIncompleteTimerExpired: Boolean)
