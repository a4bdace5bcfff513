/*
 * Whitespace around a slash; only left-only spacing reads as prefix.
 */
package fleet.com.jetbrains.swift.lexer

internal data class OperatorSpacing(val left: Boolean, val right: Boolean) {
  val isInfixOrPostfix get() = left == right || !left
}
