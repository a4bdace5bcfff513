/*
 * Enumerates attribute kinds by syntactic position, and fixes the JVM class name for the top-level
 * type-declaration preset.
 */
@file:JvmName("SwiftAttributeKindKt")

package fleet.com.jetbrains.swift.codeinsight.attributes

enum class SwiftAttributeKind {
  SWITCH,
  TYPE,
  PARAMETER,
  PARAMETER_TYPE,
  SUPER_TYPE,
  CLASS_DECL,
  STRUCT_DECL,
  ENUM_DECL,
  PROTOCOL_DECL,
  ACTOR_DECL,
  FUNCTION_DECL,
  METHOD_DECL,
  PROPERTY_DECL,
  IMPORT,
  OTHER
}

/**
 * Class, struct, enum and protocol declarations, with ACTOR_DECL left out.
 */
val TYPE_DECLS_WITHOUT_ACTOR: Set<SwiftAttributeKind> = setOf(
  SwiftAttributeKind.CLASS_DECL,
  SwiftAttributeKind.STRUCT_DECL,
  SwiftAttributeKind.ENUM_DECL,
  SwiftAttributeKind.PROTOCOL_DECL
)
