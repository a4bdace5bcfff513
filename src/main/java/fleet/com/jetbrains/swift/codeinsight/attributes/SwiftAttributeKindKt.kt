@file:JvmName("SwiftAttributeKindKt")

package fleet.com.jetbrains.swift.codeinsight.attributes

/**
 * The four type declaration kinds, leaving out ACTOR_DECL.
 */
val TYPE_DECLS_WITHOUT_ACTOR: Set<SwiftAttributeKind> = setOf(
  SwiftAttributeKind.CLASS_DECL,
  SwiftAttributeKind.STRUCT_DECL,
  SwiftAttributeKind.ENUM_DECL,
  SwiftAttributeKind.PROTOCOL_DECL
)
