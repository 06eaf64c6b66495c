/*
 * Fixed set of four sections: financings, planning, inbox and invoice.
 */
package com.solrevia.app.nativeapp

enum class FeatureSection {
    FINANCINGS,
    PLANNING,
    INBOX,
    INVOICE,
}
