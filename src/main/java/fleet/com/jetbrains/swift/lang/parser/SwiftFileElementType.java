/*
 * Root element type for a whole Swift file, parsed light by a new SwiftParser on each call.
 */
package fleet.com.jetbrains.swift.lang.parser;

import fleet.com.intellij.lang.PsiBuilder;
import fleet.com.intellij.psi.tree.IFileElementType;
import fleet.com.jetbrains.swift.SwiftLanguage;
import fleet.com.jetbrains.swift.parser.SwiftParser;

import org.jetbrains.annotations.NotNull;

public class SwiftFileElementType extends IFileElementType {

    /**
     * Uses the language-only constructor, so no debug name is passed.
     */
    public SwiftFileElementType() {
        super(SwiftLanguage.INSTANCE);
    }

    public void parse(@NotNull PsiBuilder builder) {
        new SwiftParser().parseLight(this, builder);
    }
}
