package com.ralrilin.cleaner.billing.localdb

/**
 * A base class for things an app user is entitled to. Fields common
 * to all entitlements go in here, just [version]
 */
abstract class Entitlement {
    /**
     * Every entitlement starts at version 1.
     */
    var version: Int = 1
}
