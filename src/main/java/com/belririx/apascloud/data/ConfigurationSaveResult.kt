/*
 * Reports which configuration keys a save changed, alongside a separate no-changes flag.
 */
package com.belririx.apascloud.data

data class ConfigurationSaveResult(
    val changedKeys: List<String>,
    val noChanges: Boolean
)
