/*
 * Element type for Swift tokens: every instance gets its debug name and is bound to
 * SwiftLanguage.INSTANCE.
 */
package fleet.com.jetbrains.swift.parser;

import fleet.com.intellij.psi.tree.IElementType;
import fleet.com.jetbrains.swift.SwiftLanguage;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class SwiftTokenType extends IElementType {
    public SwiftTokenType(@NotNull @NonNls String debugName) {
        super(debugName, SwiftLanguage.INSTANCE);
    }
}
