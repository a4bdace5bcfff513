/*
 * Decides whether a keyword token is used as an identifier, judged only by the element type of its
 * parent node. The PSI overload reads both types from an element and defers to the type-based
 * check.
 */
package fleet.com.jetbrains.swift.parser

import fleet.com.intellij.psi.PsiElement
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.swift.SwiftParserTypes
import fleet.com.jetbrains.swift.lexer.SwiftTokenTypes

fun isKeywordUsedAsIdentifier(type: IElementType?, parentType: IElementType?): Boolean {
    return when {
        // Non-keywords and tokens with no parent type are never identifiers.
        !SwiftTokenTypes.KEYWORDS.contains(type) || parentType == null -> false

        parentType == SwiftParserTypes.IDENTIFIER_PATTERN ||
                parentType == SwiftParserTypes.TUPLE_TYPE_ITEM ||
                parentType == SwiftParserTypes.ARGUMENT_NAME ||
                parentType == SwiftParserTypes.ARGUMENT_LABEL ||
                parentType == SwiftParserTypes.ATTRIBUTE_ARGUMENT_VALUE -> true

        // In reference and implicit member expressions, any keyword counts except INIT,
        // INSTANCE_SELF and SUPER.
        parentType == SwiftParserTypes.REFERENCE_EXPRESSION ||
                parentType == SwiftParserTypes.IMPLICIT_MEMBER_EXPRESSION ->
            type !in listOf(SwiftParserTypes.INIT, SwiftParserTypes.INSTANCE_SELF, SwiftParserTypes.SUPER)

        else -> false
    }
}

fun isKeywordUsedAsIdentifier(element: PsiElement): Boolean {
    val type = element.node?.elementType
    val parentType = element.parent?.node?.elementType
    return isKeywordUsedAsIdentifier(type, parentType)
}
