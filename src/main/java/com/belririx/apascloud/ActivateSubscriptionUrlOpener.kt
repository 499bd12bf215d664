/*
 * Invoking it passes the stored URL to the supplied secure-URL opener.
 */
package com.belririx.apascloud

private class ActivateSubscriptionUrlOpener(private val openSecureUrl: (String) -> Unit, private val url: String) {
    suspend operator fun invoke() = openSecureUrl(url)
}
