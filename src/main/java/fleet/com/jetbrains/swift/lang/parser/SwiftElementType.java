/*
 * Base element type for Swift parse nodes, tied to the Swift language, which decides whether an
 * element binds leftward.
 */
package fleet.com.jetbrains.swift.lang.parser;

import fleet.com.intellij.psi.tree.IElementType;
import fleet.com.jetbrains.swift.SwiftLanguage;
import fleet.com.jetbrains.swift.SwiftParserTypes;
import fleet.com.jetbrains.swift.lexer.SwiftTokenTypes;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class SwiftElementType extends IElementType {

    public SwiftElementType(@NotNull @NonNls String debugName) {
        super(debugName, SwiftLanguage.INSTANCE);
    }

    /**
     * PsiBuilder consults this when placing surrounding whitespace and comments; it is true for
     * the token set of empty elements and for argument list items.
     */
    public boolean isLeftBound() {
        return SwiftTokenTypes.EMPTY_ELEMENTS.contains(this) || this == SwiftParserTypes.ARGUMENT_LIST_ITEM;
    }
}
