/*
 * Lazy block comment type that keeps all parsing and lexing of its parent.
 */
package fleet.com.jetbrains.swift.lang.parser;

import org.jetbrains.annotations.NonNls;

public class SwiftLazyBlockCommentElementType extends SwiftLazyCommentElementType {
    public SwiftLazyBlockCommentElementType(@NonNls String debugName) {
        super(debugName);
    }
}
