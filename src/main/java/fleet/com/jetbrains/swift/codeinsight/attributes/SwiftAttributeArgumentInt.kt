package fleet.com.jetbrains.swift.codeinsight.attributes

/**
 * Arguments are required unless isOptional is passed as true.
 */
class SwiftAttributeArgumentInt(override val isOptional: Boolean = false) : SwiftAttributeArgumentDescription {
  /**
   * Only an integer literal passes, digits with optional underscores, e.g. "16" or "1_024".
   */
  override fun isValid(argument: String): Boolean {
    return argument.matches(Regex("[0-9][0-9_]*"))
  }

}
