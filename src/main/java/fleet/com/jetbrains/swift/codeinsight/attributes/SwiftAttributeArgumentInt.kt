package fleet.com.jetbrains.swift.codeinsight.attributes

/**
 * Arguments are required unless isOptional is passed as true.
 */
class SwiftAttributeArgumentInt(override val isOptional: Boolean = false) : SwiftAttributeArgumentDescription {
  override fun isValid(argument: String): Boolean {
    return false
  }

}
