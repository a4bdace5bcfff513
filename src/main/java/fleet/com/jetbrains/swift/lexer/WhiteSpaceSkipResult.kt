/*
 * Holds a nullable token and whether whitespace was skipped before it.
 */
package fleet.com.jetbrains.swift.lexer

import fleet.com.intellij.psi.tree.IElementType

internal data class WhiteSpaceSkipResult(val token: IElementType?, val skippedWhiteSpace: Boolean)
