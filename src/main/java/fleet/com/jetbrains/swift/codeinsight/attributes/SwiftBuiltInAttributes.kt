/*
 * Defines the built-in Swift attributes that code insight recognises. Each attribute is a
 * description holding its name, the arguments it accepts and, optionally, the Swift version that
 * introduced it. The descriptions are grouped into sets by syntactic position, and wider sets are
 * built by adding smaller ones with +. validAttributes maps an attribute kind to one of these
 * sets. findAttribute and contains consult ALL, the union of every set.
 */
package fleet.com.jetbrains.swift.codeinsight.attributes

import fleet.com.intellij.openapi.util.NlsSafe
import fleet.com.intellij.openapi.util.Version
import fleet.com.jetbrains.swift.codeinsight.availability.SwiftAvailabilityPlatforms
import org.jetbrains.annotations.NonNls

/**
 * Object properties are initialized in declaration order, so each combined set below is declared
 * after the sets it adds together; keep that order when moving or adding sets.
 */
object SwiftBuiltInAttributes {
  // General
  @NlsSafe const val OBJC: String = "objc"
  @NlsSafe const val OBJC_MEMBERS: String = "objcMembers"
  @NlsSafe const val NONOBJC: String = "nonobjc"

  // Closure type attributes
  @NlsSafe const val ESCAPING: String = "escaping"
  @NlsSafe const val AUTOCLOSURE: String = "autoclosure"
  @NonNls const val IMPLICIT_NOESCAPE: String = "noescape"
  // Import attributes
  @NlsSafe const val TESTABLE: String = "testable"
  /**
   * Used below as a no-argument import attribute.
   */
  @NlsSafe const val EXPORTED: String = "_exported"

  /**
   * This constant, RESULT_BUILDER, PROPERTY_WRAPPER and GLOBAL_ACTOR make up metaAttributeMarkers;
   * the type-declaration set lists them again as literal strings.
   */
  @NlsSafe const val FUNCTION_BUILDER: String = "_functionBuilder"
  @NlsSafe const val RESULT_BUILDER: String = "resultBuilder"
  @NlsSafe const val PROPERTY_WRAPPER: String = "propertyWrapper"

  @NlsSafe const val GLOBAL_ACTOR: String = "globalActor"

  // Others
  @NlsSafe const val DYNAMIC_MEMBER_LOOKUP: String = "dynamicMemberLookup"
  @NlsSafe const val DYNAMIC_CALLABLE: String = "dynamicCallable"
  @NlsSafe const val SPI: String = "_spi"

  @JvmField
  val IBACTION: String = "IBAction"
  @JvmField
  val IBOUTLET: String = "IBOutlet"
  @JvmField
  val NSMANAGED: String = "NSManaged"
  @JvmField
  val GKINSPECTABLE: String = "GKInspectable"
  @JvmField
  val IBINSPECTABLE: String = "IBInspectable"

  /**
   * Holds the four marker names declared above; no method in this object reads it.
   */
  val metaAttributeMarkers: Set<String> = setOf(PROPERTY_WRAPPER, RESULT_BUILDER, FUNCTION_BUILDER, GLOBAL_ACTOR)

  /**
   * Accepts only the listed literal values: every platform name from SwiftAvailabilityPlatforms,
   * including legacy names, plus the availability keywords such as introduced and deprecated. The
   * same instance is shared by the type, property and callable sets.
   */
  private val available: SwiftAttributeDescription = SwiftAttributeDescription("available", SwiftAttributeArgumentLiteral(false,
                                                                                                                         SwiftAvailabilityPlatforms.allWithLegacyNames + setOf(
                                                                                                                           "unavailable",
                                                                                                                           "introduced",
                                                                                                                           "deprecated",
                                                                                                                           "obsoleted",
                                                                                                                           "message",
                                                                                                                           "renamed",
                                                                                                                           "swift",
                                                                                                                           "_PackageDescription")))
  /**
   * Built with anyOrNoParams, so objc accepts arguments or none, whereas nonobjc below takes no
   * arguments.
   */
  private val objc: SwiftAttributeDescription = anyOrNoParams(OBJC)
  private val nonObjc: SwiftAttributeDescription = noArgs(NONOBJC)
  private val implementationOnly: SwiftAttributeDescription = noArgs("_implementationOnly")
  /**
   * Accepts a single string argument; the same instance is shared by the type, variable and
   * callable sets.
   */
  private val semantics: SwiftAttributeDescription = withStringParam("_semantics")

  /**
   * Shared by the reference-type set and the function set.
   */
  private val preconcurrency: SwiftAttributeDescription = noArgs("preconcurrency")
  private val spi: SwiftAttributeDescription = anyArgs(SPI)

  /**
   * Attributes valid on an import statement; _private accepts any arguments.
   */
  private val IMPORT_ATTRIBUTES: SwiftAttributeDescriptionSet = SwiftAttributeDescriptionSet(
    spi,
    noArgs(TESTABLE),
    implementationOnly,
    noArgs(EXPORTED),
    anyArgs("_private")
  )

  /**
   * Returned for SUPER_TYPE; "unchecked" is tied to Swift 5.5.0 through the third constructor
   * argument.
   */
  private val REFERENCE_TYPE_ATTRIBUTES: SwiftAttributeDescriptionSet = SwiftAttributeDescriptionSet(
    preconcurrency,
    noArgs("unchecked", Version(5, 5, 0))
  )

  private val CLOSURE_TYPE_ATTRIBUTES: SwiftAttributeDescriptionSet = SwiftAttributeDescriptionSet(
    withParams("convention", "swift", "block", "c", "thin")
  )
  /**
   * Includes the closure-type set, so convention is valid both on a plain type and on a parameter
   * type; the literal "autoclosure" has the same value as AUTOCLOSURE.
   */
  private val CLOSURE_PARAMETER_TYPE_ATTRIBUTES: SwiftAttributeDescriptionSet = CLOSURE_TYPE_ATTRIBUTES + SwiftAttributeDescriptionSet(
    noArgs("autoclosure"),
    noArgs(ESCAPING),
    noArgs("Sendable", Version(5, 5, 0)),
    anyArgs("isolated")
  )
  /**
   * Base set shared by the class, struct, enum and protocol sets, so an entry added here reaches
   * all four. The version-tagged entries carry the Swift version passed to noArgs.
   */
  private val TYPE_DECLARATION_ATTRIBUTES: SwiftAttributeDescriptionSet = SwiftAttributeDescriptionSet(
    available,
    objc,
    semantics,
    spi,
    noArgs(OBJC_MEMBERS),
    noArgs(DYNAMIC_MEMBER_LOOKUP),
    noArgs(DYNAMIC_CALLABLE, Version(5, 0, 0)),
    noArgs("IBDesignable"),
    noArgs("UIApplicationMain"),
    noArgs("NSApplicationMain"),
    noArgs("objc_non_lazy_realization"),
    noArgs("propertyWrapper", Version(5, 1, 0)),
    noArgs("_propertyWrapper", Version(5, 1, 0)),
    noArgs("_functionBuilder", Version(5, 1, 0)),
    noArgs("resultBuilder", Version(5, 4, 0)),
    noArgs("requires_stored_property_inits"),
    noArgs("usableFromInline"),
    noArgs("_fixed_layout"),
    noArgs("_alwaysEmitIntoClient"),
    noArgs("_hasMissingDesignatedInitializers"),
    noArgs("_inheritsConvenienceInitializers"),
    noArgs(GLOBAL_ACTOR, Version(5, 4, 0)),
    anyArgs("freestanding"),
    anyArgs("attached")
  )
  /**
   * Protocols get every type-declaration attribute plus these markers.
   */
  private val PROTOCOL_DECLARATION_ATTRIBUTES: SwiftAttributeDescriptionSet = TYPE_DECLARATION_ATTRIBUTES + SwiftAttributeDescriptionSet(
    noArgs("_show_in_interface"),
    noArgs("unsafe_no_objc_tagged_pointer"),
    noArgs("_marker"),
    noArgs("_typeEraser"),
    noArgs("rethrows")
  )
  /**
   * Also returned for ACTOR_DECL, so actors and classes accept the same attributes.
   */
  private val CLASS_DECLARATION_ATTRIBUTES: SwiftAttributeDescriptionSet =
    TYPE_DECLARATION_ATTRIBUTES + SwiftAttributeDescriptionSet(noArgs("main", Version(5, 3, 0)))
  /**
   * _alignment takes an integer argument; frozen and main are tied to 5.1.0 and 5.3.0.
   */
  private val STRUCT_DECLARATION_ATTRIBUTES: SwiftAttributeDescriptionSet = TYPE_DECLARATION_ATTRIBUTES + SwiftAttributeDescriptionSet(
    withIntParam("_alignment"),
    noArgs("frozen", Version(5, 1, 0)),
    noArgs("main", Version(5, 3, 0))
  )
  private val ENUM_DECLARATION_ATTRIBUTES: SwiftAttributeDescriptionSet = TYPE_DECLARATION_ATTRIBUTES + SwiftAttributeDescriptionSet(
    noArgs("_frozen"),
    noArgs("frozen", Version(5, 1, 0)),
    noArgs("main", Version(5, 3, 0))
  )
  /**
   * Not returned by validAttributes directly; it reaches callers only through the property and
   * method sets.
   */
  private val MEMBER_DECLARATION_ATTRIBUTES: SwiftAttributeDescriptionSet = SwiftAttributeDescriptionSet(
    spi,
    anyArgs("_dynamicReplacement")
  )
  private val VARIABLE_DECLARATION_ATTRIBUTES: SwiftAttributeDescriptionSet = SwiftAttributeDescriptionSet(
    spi,
    semantics,
    noArgs("_borrowed")
  )
  /**
   * Property attributes are the variable set, the member set and the extra entries listed here.
   */
  private val PROPERTY_DECLARATION_ATTRIBUTES: SwiftAttributeDescriptionSet =
    VARIABLE_DECLARATION_ATTRIBUTES + MEMBER_DECLARATION_ATTRIBUTES + SwiftAttributeDescriptionSet(
      available,
      objc,
      nonObjc,
      implementationOnly,
      noArgs(GKINSPECTABLE),
      noArgs(IBINSPECTABLE),
      noArgs(NSMANAGED),
      noArgs("NSCopying"),
      noArgs(IBOUTLET),
      noArgs("_versioned")
    )
  /**
   * Common base for free functions and methods.
   */
  private val CALLABLE_DECLARATION_ATTRIBUTES: SwiftAttributeDescriptionSet = SwiftAttributeDescriptionSet(
    spi,
    available,
    implementationOnly,
    semantics,
    noArgs("discardableResult"),
    withParams("inline", "__always", "never"),
    withStringParam("_semantics"),
    anyOrNoParams("_specialize"),
    noArgs("_versioned"),
    noArgs("inlinable", Version(4, 2, 0)),
    noArgs("usableFromInline", Version(4, 2, 0)),
    anyArgs("_specialize"),
  )
  private val FUNCTION_DECLARATION_ATTRIBUTES: SwiftAttributeDescriptionSet =
    CALLABLE_DECLARATION_ATTRIBUTES + SwiftAttributeDescriptionSet(
      preconcurrency,
      withStringParam("_cdecl"),
      withStringParam("_silgen_name"),
      noArgs("_transparent"),
      noArgs("_inlineable"),
      noArgs("asyncHandler", Version(5, 4, 0)),
      anyArgs("_implements"),
    )
  /**
   * Methods combine the callable and member sets with the Objective-C and Interface Builder
   * related attributes listed here.
   */
  private val METHOD_DECLARATION_ATTRIBUTES: SwiftAttributeDescriptionSet =
    CALLABLE_DECLARATION_ATTRIBUTES + MEMBER_DECLARATION_ATTRIBUTES + SwiftAttributeDescriptionSet(
      objc,
      nonObjc,
      anyArgs("storageRestrictions"),
      noArgs("warn_unqualified_access"),
      noArgs(NSMANAGED),
      noArgs(IBACTION),
      noArgs("IBSegueAction", Version(4, 2, 0)),
      noArgs("warn_unqualified_access"),
      noArgs("actorIndependent", Version(5, 4, 0)),
    )
  /**
   * Returned for SWITCH; unknown is tied to Swift 4.2.0.
   */
  private val SWITCH_CASE_ATTRIBUTES: SwiftAttributeDescriptionSet = SwiftAttributeDescriptionSet(
    noArgs("unknown", Version(4, 2, 0))
  )
  /**
   * Lookup union for findAttribute and contains. The closure-type set reaches it through the
   * closure-parameter set, and the type, variable, member and callable sets reach it through the
   * sets built on them.
   */
  private val ALL: SwiftAttributeDescriptionSet =
    IMPORT_ATTRIBUTES + REFERENCE_TYPE_ATTRIBUTES + CLOSURE_PARAMETER_TYPE_ATTRIBUTES + CLASS_DECLARATION_ATTRIBUTES + PROTOCOL_DECLARATION_ATTRIBUTES + STRUCT_DECLARATION_ATTRIBUTES + ENUM_DECLARATION_ATTRIBUTES + PROPERTY_DECLARATION_ATTRIBUTES + FUNCTION_DECLARATION_ATTRIBUTES + METHOD_DECLARATION_ATTRIBUTES + SWITCH_CASE_ATTRIBUTES
  /**
   * Computed once and returned for OTHER. It leaves out the reference-type, closure and
   * switch-case sets that ALL contains.
   */
  private val otherAttributes: Collection<SwiftAttributeDescription> =
    (IMPORT_ATTRIBUTES + CLASS_DECLARATION_ATTRIBUTES + PROTOCOL_DECLARATION_ATTRIBUTES + STRUCT_DECLARATION_ATTRIBUTES + ENUM_DECLARATION_ATTRIBUTES + PROPERTY_DECLARATION_ATTRIBUTES + FUNCTION_DECLARATION_ATTRIBUTES + METHOD_DECLARATION_ATTRIBUTES).attributes.values

  /**
   * Each helper below wraps one constructor call; the argument object decides which arguments the
   * attribute accepts.
   */
  private fun noArgs(@NlsSafe attribute: String): SwiftAttributeDescription {
    return SwiftAttributeDescription(attribute)
  }

  /**
   * Passes null for the argument and the given version as the third constructor argument.
   */
  private fun noArgs(@NlsSafe attribute: String, swiftVersion: Version): SwiftAttributeDescription {
    return SwiftAttributeDescription(attribute, null, swiftVersion)
  }

  /**
   * Differs from anyArgs only in passing true instead of false to SwiftAttributeArgumentAny.
   */
  private fun anyOrNoParams(@NlsSafe attribute: String): SwiftAttributeDescription {
    return SwiftAttributeDescription(attribute, SwiftAttributeArgumentAny(true))
  }

  private fun anyArgs(@NlsSafe attribute: String): SwiftAttributeDescription {
    return SwiftAttributeDescription(attribute, SwiftAttributeArgumentAny(false))
  }

  private fun withStringParam(@NlsSafe attribute: String): SwiftAttributeDescription {
    return SwiftAttributeDescription(attribute, SwiftAttributeArgumentString())
  }

  private fun withIntParam(@NlsSafe attribute: String): SwiftAttributeDescription {
    return SwiftAttributeDescription(attribute, SwiftAttributeArgumentInt())
  }

  /**
   * The literals are spread into SwiftAttributeArgumentLiteral with false as the first argument,
   * the same flag used for available.
   */
  private fun withParams(@NlsSafe attribute: String, @NlsSafe vararg args: String): SwiftAttributeDescription {
    return SwiftAttributeDescription(attribute, SwiftAttributeArgumentLiteral(false, *args))
  }

  @JvmStatic
  fun validAttributes(kind: SwiftAttributeKind): Collection<SwiftAttributeDescription> {
    return when (kind) {
      SwiftAttributeKind.SWITCH -> SWITCH_CASE_ATTRIBUTES.attributes.values
      SwiftAttributeKind.TYPE -> CLOSURE_TYPE_ATTRIBUTES.attributes.values
      // Parameters have no attributes of their own in this object, so an empty list is returned.
      SwiftAttributeKind.PARAMETER -> emptyList()
      SwiftAttributeKind.PARAMETER_TYPE -> CLOSURE_PARAMETER_TYPE_ATTRIBUTES.attributes.values
      SwiftAttributeKind.SUPER_TYPE -> REFERENCE_TYPE_ATTRIBUTES.attributes.values
      SwiftAttributeKind.CLASS_DECL -> CLASS_DECLARATION_ATTRIBUTES.attributes.values
      SwiftAttributeKind.STRUCT_DECL -> STRUCT_DECLARATION_ATTRIBUTES.attributes.values
      SwiftAttributeKind.ENUM_DECL -> ENUM_DECLARATION_ATTRIBUTES.attributes.values
      SwiftAttributeKind.PROTOCOL_DECL -> PROTOCOL_DECLARATION_ATTRIBUTES.attributes.values
      // Actors reuse the class set.
      SwiftAttributeKind.ACTOR_DECL -> CLASS_DECLARATION_ATTRIBUTES.attributes.values
      SwiftAttributeKind.METHOD_DECL -> METHOD_DECLARATION_ATTRIBUTES.attributes.values
      SwiftAttributeKind.FUNCTION_DECL -> FUNCTION_DECLARATION_ATTRIBUTES.attributes.values
      SwiftAttributeKind.PROPERTY_DECL -> PROPERTY_DECLARATION_ATTRIBUTES.attributes.values
      SwiftAttributeKind.IMPORT -> IMPORT_ATTRIBUTES.attributes.values
      SwiftAttributeKind.OTHER -> otherAttributes
    }
  }

  @JvmStatic
  fun findAttribute(name: String): SwiftAttributeDescription? {
    return ALL[name]
  }

  @JvmStatic
  operator fun contains(name: String): Boolean {
    return ALL.contains(name)
  }
}
