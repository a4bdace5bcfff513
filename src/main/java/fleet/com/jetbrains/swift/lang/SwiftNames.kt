/*
 * Collects Swift identifiers, keywords, operator spellings, standard-library type and
 * associated-type names, file extensions and conditional-compilation directive words as constants,
 * so other code compares against one shared spelling. Several constants share a value under
 * different names ("_", "Element", "Key", "Value", "swift", "unavailable"), so a match by value
 * cannot tell which role was meant. Most entries are const; the three directive lists are plain
 * vals because a List is not a compile-time constant.
 */
package fleet.com.jetbrains.swift.lang

import fleet.com.intellij.openapi.util.NlsSafe

object SwiftNames {
  const val INITIALIZER: @NlsSafe String = "init"
  const val DEINITIALIZER: @NlsSafe String = "deinit"
  const val SUBSCRIPT: @NlsSafe String = "subscript"
  /**
   * Accessor keywords used inside a property or subscript body. A willSet observer gets the
   * implicit newValue parameter and a didSet observer gets oldValue; both names are declared
   * further down.
   */
  const val GET: @NlsSafe String = "get"
  const val SET: @NlsSafe String = "set"
  const val WILL_SET: @NlsSafe String = "willSet"
  const val DID_SET: @NlsSafe String = "didSet"
  const val DYNAMICALLY_CALL: @NlsSafe String = "dynamicallyCall"
  const val CALL_AS_FUNCTION: @NlsSafe String = "callAsFunction"
  const val HASH_VALUE: @NlsSafe String = "hashValue"
  const val RAW_VALUE: @NlsSafe String = "rawValue"
  const val TYPE_OF: @NlsSafe String = "type"
  const val CLASS: @NlsSafe String = "class"
  const val ACTOR: @NlsSafe String = "actor"
  const val PROTOCOL: @NlsSafe String = "protocol"
  const val STRUCT: @NlsSafe String = "struct"
  const val EXTENSION: @NlsSafe String = "extension"
  const val ENUM: @NlsSafe String = "enum"
  /**
   * Void is the standard-library alias for the empty tuple, so "Void" and "()" name the same type.
   */
  const val ANY_TYPE: @NlsSafe String = "Any"
  const val VOID: @NlsSafe String = "Void"
  const val EMPTY_TUPLE: @NlsSafe String = "()"
  const val ASYNC: @NlsSafe String = "async"
  const val AWAIT: @NlsSafe String = "await"
  const val THROWS: @NlsSafe String = "throws"
  const val RETHROWS: @NlsSafe String = "rethrows"
  const val PLATFORM_WILD_CARD: @NlsSafe String = "*"
  const val PLATFORM_UNAVAILABLE: @NlsSafe String = "unavailable"
  /**
   * WILD_CARD and PLACEHOLDER_TYPE are both "_"; the separate names only mark whether it stands
   * for an ignored value or an inferred type.
   */
  const val WILD_CARD: @NlsSafe String = "_"
  const val PLACEHOLDER_TYPE: @NlsSafe String = "_"
  /**
   * Member names in metatype syntax, as in T.Type and P.Protocol.
   */
  const val METATYPE_TYPE: @NlsSafe String = "Type"
  const val METATYPE_PROTOCOL: @NlsSafe String = "Protocol"
  const val OLD_VALUE: @NlsSafe String = "oldValue"
  const val NEW_VALUE: @NlsSafe String = "newValue"
  const val DYNAMIC_MEMBER: @NlsSafe String = "dynamicMember"
  /**
   * Backtick-escaped form, used where self is written as an ordinary identifier, for example guard
   * let `self` = self.
   */
  const val ESCAPED_INSTANCE_SELF: @NlsSafe String = "`self`"
  const val INSTANCE_SELF: @NlsSafe String = "self"
  const val TYPE_SELF: @NlsSafe String = "Self"
  /**
   * Prefixes for existential (any P) and opaque (some P) types.
   */
  const val ANY: @NlsSafe String = "any"
  const val SOME: @NlsSafe String = "some"
  const val KEY_PATH_ROOT: @NlsSafe String = "Root"
  const val KEY_PATH_VALUE: @NlsSafe String = "Value"
  const val EXPRESSIBLE_BY_DICTIONARY_KEY: @NlsSafe String = "Key"
  const val EXPRESSIBLE_BY_DICTIONARY_VALUE: @NlsSafe String = "Value"
  const val SEQUENCE_ITERATOR: @NlsSafe String = "Iterator"
  const val ASYNC_SEQUENCE_ASYNC_ITERATOR: @NlsSafe String = "AsyncIterator"
  const val SEQUENCE_ELEMENT: @NlsSafe String = "Element"
  const val ELEMENT: @NlsSafe String = "Element"
  const val ARRAY_LITERAL_ELEMENT: @NlsSafe String = "ArrayLiteralElement"
  const val DICTIONARY_LITERAL_KEY: @NlsSafe String = "Key"
  const val DICTIONARY_LITERAL_VALUE: @NlsSafe String = "Value"
  const val TYPE_OF_METATYPE: @NlsSafe String = "Metatype"
  const val ITERATOR_NEXT: @NlsSafe String = "next"
  const val SWIFT_MODULE_NAME: @NlsSafe String = "Swift"
  const val OBJECTIVE_C_MODULE_NAME: @NlsSafe String = "ObjectiveC"
  const val EQUALS: @NlsSafe String = "=="
  const val NOT_EQUALS: @NlsSafe String = "!="
  const val ASSIGN: @NlsSafe String = "="
  const val PROTOCOL_COMPOSITION_OPERATOR: @NlsSafe String = "&"
  const val FUNCTION_ARROW: @NlsSafe String = "->"
  const val AND: @NlsSafe String = "&&"
  const val OR: @NlsSafe String = "||"
  const val NOT: @NlsSafe String = "!"
  /**
   * Lane-wise negation on SIMD masks; it starts with a dot, so it differs from NOT.
   */
  const val SIMD_NOT: @NlsSafe String = ".!"
  const val PREFIX: @NlsSafe String = "prefix"
  const val POSTFIX: @NlsSafe String = "postfix"
  const val INFIX: @NlsSafe String = "infix"
  const val CASTING_PRECEDENCE_GROUP: @NlsSafe String = "CastingPrecedence"
  const val TERNARY_PRECEDENCE_GROUP: @NlsSafe String = "TernaryPrecedence"
  const val ASSIGNMENT_PRECEDENCE_GROUP: @NlsSafe String = "AssignmentPrecedence"
  const val FUNCTION_ARROW_PRECEDENCE_GROUP: @NlsSafe String = "FunctionArrowPrecedence"
  const val DEFAULT_PRECEDENCE_GROUP: @NlsSafe String = "DefaultPrecedence"
  /**
   * Stored without a leading dot; MAIN_FILE is the full name with the extension.
   */
  const val FILE_EXTENSION: @NlsSafe String = "swift"
  const val MAIN_FILE: @NlsSafe String = "main.swift"
  const val SWIFT_MODULE_FILE_EXTENSION: @NlsSafe String = "swiftmodule"
  const val SWIFT_INTERFACE_FILE_EXTENSION: @NlsSafe String = "swiftinterface"
  const val NIL: @NlsSafe String = "nil"
  const val TRUE: @NlsSafe String = "true"
  const val FALSE: @NlsSafe String = "false"
  const val HASH_IF: @NlsSafe String = "#if"
  const val HASH_ELSE_IF: @NlsSafe String = "#elseif"
  const val HASH_ELSE: @NlsSafe String = "#else"
  const val HASH_END_IF: @NlsSafe String = "#endif"
  /**
   * Same value as PLATFORM_UNAVAILABLE.
   */
  const val AVAILABLE: @NlsSafe String = "available" // #available
  const val UNAVAILABLE: @NlsSafe String = "unavailable" // #unavailable
  const val OS: @NlsSafe String = "os"
  const val ARCH: @NlsSafe String = "arch"
  const val TARGET_ENVIRONMENT: @NlsSafe String = "targetEnvironment"
  const val CAN_IMPORT: @NlsSafe String = "canImport"
  /**
   * Shares the value "swift" with FILE_EXTENSION. Both version directives take a comparison, as in
   * swift(>=5.9).
   */
  const val SWIFT_VERSION_DIRECTIVE: @NlsSafe String = "swift"
  const val COMPILER_VERSION_DIRECTIVE: @NlsSafe String = "compiler"
  /**
   * Arguments for os(...). "OSX" sits next to "macOS" so that both spellings are listed.
   */
  val OS_DIRECTIVE_PARAMETERS: @NlsSafe List<String> = listOf(
    "macOS",
    "OSX",
    "tvOS",
    "watchOS",
    "iOS",
    "Linux",
    "FreeBSD",
    "Windows",
    "Android",
    "PS4",
    "Cygwin",
    "Haiku",
    "WASI",
  )
  /**
   * Arguments for arch(...).
   */
  val OS_ARCH_DIRECTIVE_PARAMETERS: @NlsSafe List<String> =
    listOf("arm", "arm64", "i386", "x86_64", "powerpc64", "powerpc64le", "s390x", "wasm32")
  /**
   * Arguments for targetEnvironment(...).
   */
  val TARGET_ENVIRONMENT_DIRECTIVE_PARAMETERS: @NlsSafe List<String> =
    listOf("simulator", "macCatalyst")
  /**
   * Includes the colon, so comment text is matched only when the colon is present.
   */
  const val MARK: @NlsSafe String = "MARK:"
  /**
   * Parts of Hashable's hash(into:) method. isEqual is the NSObject equality method.
   */
  const val INTO: @NlsSafe String = "into"
  const val HASH: @NlsSafe String = "hash"
  const val IS_EQUAL: @NlsSafe String = "isEqual"
  /**
   * The two names differ only in case, so any comparison against them must stay case-sensitive.
   */
  const val CODE_ENUM_NAME: @NlsSafe String = "Code"
  const val CODE_PROPERTY_NAME: @NlsSafe String = "code"
  /**
   * Foundation type and function names. localizedString is the Bundle method that looks up
   * localized text.
   */
  const val NSZONE: @NlsSafe String = "NSZone"
  const val NSDICTIONARY: @NlsSafe String = "NSDictionary"
  const val NSLOCALIZED_STRING: @NlsSafe String = "NSLocalizedString"
  const val BUNDLE_LOCALIZED_STRING: @NlsSafe String = "localizedString"
}
