/*
 * Argument rule that accepts only strings exactly and case-sensitively matching one of a fixed
 * set.
 */
package fleet.com.jetbrains.swift.codeinsight.attributes

import fleet.com.intellij.openapi.util.NlsSafe

class SwiftAttributeArgumentLiteral(override val isOptional: Boolean = false, @NlsSafe val literals: Set<String>): SwiftAttributeArgumentDescription {
  /**
   * Vararg convenience form; repeated literals collapse into a single set entry.
   */
  constructor(isOptional: Boolean = false, vararg literals: String) : this(isOptional, literals.toSet())

  override fun isValid(argument: String): Boolean {
    return literals.contains(argument)
  }
}
