/*
 * Contract for one attribute argument: whether it may be omitted, and which strings pass.
 */
package fleet.com.jetbrains.swift.codeinsight.attributes

interface SwiftAttributeArgumentDescription {
  val isOptional: Boolean
  fun isValid(argument: String): Boolean
}
