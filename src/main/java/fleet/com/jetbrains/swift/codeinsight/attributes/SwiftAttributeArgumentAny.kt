/*
 * Argument rule whose check accepts every string, including an empty one.
 */
package fleet.com.jetbrains.swift.codeinsight.attributes

class SwiftAttributeArgumentAny(override val isOptional: Boolean = false) : SwiftAttributeArgumentDescription {
  override fun isValid(argument: String): Boolean {
    return true
  }
}
