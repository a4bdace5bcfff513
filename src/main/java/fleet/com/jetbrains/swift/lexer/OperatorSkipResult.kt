/*
 * Holds the first non-operator token met going backwards and the candidate ends of generic
 * arguments.
 */
package fleet.com.jetbrains.swift.lexer

import fleet.com.intellij.psi.tree.IElementType

internal data class OperatorSkipResult(
  val firstNonOperatorToken: IElementType?,
  val potentialEndsOfGenericArguments: List<BackwardsTokenIterator.State>,
)
