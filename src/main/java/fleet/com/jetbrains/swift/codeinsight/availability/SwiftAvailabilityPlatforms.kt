/*
 * Collects the platform names that availability code compares against as compile-time string
 * constants, plus two sets built from them for membership checks. The second set is built from the
 * first, so it must stay declared after it: object properties initialize in declaration order.
 */
package fleet.com.jetbrains.swift.codeinsight.availability

import fleet.com.intellij.openapi.util.NlsSafe

object SwiftAvailabilityPlatforms {
  const val wildCard: @NlsSafe String = "*"
  const val swift: @NlsSafe String = "swift"
  const val macOS: @NlsSafe String = "macOS"
  const val macOSApplicationExtension: @NlsSafe String = "macOSApplicationExtension"
  const val iOS: @NlsSafe String = "iOS"
  const val iOSApplicationExtension: @NlsSafe String = "iOSApplicationExtension"
  const val macCatalyst: @NlsSafe String = "macCatalyst"
  const val macCatalystApplicationExtension: @NlsSafe String = "macCatalystApplicationExtension"
  const val tvOS: @NlsSafe String = "tvOS"
  const val tvOSApplicationExtension: @NlsSafe String = "tvOSApplicationExtension"
  const val watchOS: @NlsSafe String = "watchOS"
  const val watchOSApplicationExtension: @NlsSafe String = "watchOSApplicationExtension"
  const val linux: @NlsSafe String = "Linux"
  const val windows: @NlsSafe String = "Windows"

  @JvmStatic
  val all = setOf(wildCard, macOS, macOSApplicationExtension, iOS, iOSApplicationExtension, tvOS, tvOSApplicationExtension, watchOS,
                  watchOSApplicationExtension, macCatalyst, macCatalystApplicationExtension, windows, "OpenBSD")

  /**
   * Union of the set above with the older OSX spellings, so lookups that accept legacy names also
   * match them.
   */
  @JvmStatic
  val allWithLegacyNames = all + setOf("OSX", "OSXApplicationExtension")
}
