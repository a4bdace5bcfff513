/*
 * Lazy end-of-line comment type that keeps all parsing and lexing of its parent.
 */
package fleet.com.jetbrains.swift.lang.parser;

import org.jetbrains.annotations.NonNls;

public class SwiftLazyEolCommentElementType extends SwiftLazyCommentElementType {
    public SwiftLazyEolCommentElementType(@NonNls String debugName) {
        super(debugName);
    }
}
