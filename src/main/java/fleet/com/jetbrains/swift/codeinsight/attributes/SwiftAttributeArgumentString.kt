/*
 * Argument rule for string arguments; its check accepts any text unconditionally.
 */
package fleet.com.jetbrains.swift.codeinsight.attributes

class SwiftAttributeArgumentString(override val isOptional: Boolean = false) : SwiftAttributeArgumentDescription {
  override fun isValid(argument: String) = true
}
