/*
 * Immutable attribute lookup keyed by name; sets merge with plus and are queried by name.
 */
package fleet.com.jetbrains.swift.codeinsight.attributes

class SwiftAttributeDescriptionSet private constructor(val attributes: Map<String, SwiftAttributeDescription>) {
  /**
   * When two descriptions share a name, the last one given is kept.
   */
  constructor(vararg attributes: SwiftAttributeDescription) : this(attributes.associateBy { it.name })

  /**
   * When a name is in both sets, the right-hand set's entry wins.
   */
  operator fun plus(other: SwiftAttributeDescriptionSet): SwiftAttributeDescriptionSet =
    SwiftAttributeDescriptionSet(this.attributes + other.attributes)

  operator fun contains(name: String): Boolean = attributes.containsKey(name)

  operator fun get(name: String): SwiftAttributeDescription? = attributes[name]

}
