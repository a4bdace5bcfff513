package fleet.com.jetbrains.swift.lang.parser;

import fleet.com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Maps a fixed name to a new lazy element type for code blocks, end-of-line comments or block
 * comments. Each call builds a fresh instance, using the name as its debug name.
 */
public final class SwiftLazyElementTypeFactory {
    /**
     * Each name is both a switch key and the debug name of the type it selects.
     */
    @NonNls private static final String SWIFT_LAZY_CODE_BLOCK_NAME = "LAZY_CODE_BLOCK";
    @NonNls private static final String SWIFT_LAZY_EOL_COMMENT_NAME = "EOL_COMMENT";
    @NonNls private static final String SWIFT_LAZY_BLOCK_COMMENT_NAME = "BLOCK_COMMENT";

    @NotNull
    public static IElementType getType(String name) {
        // A null name makes this switch throw NullPointerException; matching is exact and
        // case-sensitive.
        switch (name) {
            case SWIFT_LAZY_CODE_BLOCK_NAME:
                return new SwiftLazyCodeBlockElementType(SWIFT_LAZY_CODE_BLOCK_NAME);
            case SWIFT_LAZY_EOL_COMMENT_NAME:
                return new SwiftLazyEolCommentElementType(SWIFT_LAZY_EOL_COMMENT_NAME);
            case SWIFT_LAZY_BLOCK_COMMENT_NAME:
                return new SwiftLazyBlockCommentElementType(SWIFT_LAZY_BLOCK_COMMENT_NAME);
            default:
                // Any other name, such as "eol_comment", is rejected with the name as the message.
                throw new IllegalArgumentException(name);
        }
    }
}
