/*
 * Names the four security areas that a finding can be filed under.
 */
package com.seldador.core.model

/** The area of the user's security a finding belongs to. */
enum class Category {
    DEVICE_INTEGRITY,
    ACCOUNT_SECURITY,
    APP_HYGIENE,
    NETWORK,
}
