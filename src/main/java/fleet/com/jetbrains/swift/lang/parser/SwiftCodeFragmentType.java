/*
 * Root element type for a parsed Swift code fragment, whose parse step hands the builder to a
 * fresh SwiftParser.
 */
package fleet.com.jetbrains.swift.lang.parser;

import fleet.com.intellij.lang.PsiBuilder;
import fleet.com.intellij.psi.tree.IElementType;
import fleet.com.intellij.psi.tree.IFileElementType;
import fleet.com.jetbrains.swift.SwiftLanguage;
import fleet.com.jetbrains.swift.parser.SwiftParser;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SwiftCodeFragmentType extends IFileElementType {

    /**
     * Registers the type under the Swift language with the given debug name.
     */
    public SwiftCodeFragmentType(@NonNls @NotNull String debugName, final @Nullable IElementType elementType) {
        super(debugName, SwiftLanguage.INSTANCE);
    }

    public SwiftCodeFragmentType(@NonNls @NotNull String debugName) {
        this(debugName, null);
    }

    /**
     * Parses light with this type as the root, creating a new SwiftParser for each call so no
     * parser state is shared.
     */
    public void parse(@NotNull PsiBuilder builder) {
        new SwiftParser().parseLight(this, builder);
    }
}
