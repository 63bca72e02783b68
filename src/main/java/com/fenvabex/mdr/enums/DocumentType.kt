/*
 * The three document types the scanner can be set to read.
 */
package com.fenvabex.mdr.enums

enum class DocumentType {
    PASSPORT,
    ID_CARD,
    VISA,
}
