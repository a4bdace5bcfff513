/*
 * Holds one attribute's name, its optional argument rule and its optional minimum compiler
 * version.
 */
package fleet.com.jetbrains.swift.codeinsight.attributes

import fleet.com.intellij.openapi.util.NlsSafe
import fleet.com.intellij.openapi.util.Version

class SwiftAttributeDescription(
  val name: @NlsSafe String,
  val arguments: SwiftAttributeArgumentDescription? = null,
  val minCompilerVersion: Version? = null
)
