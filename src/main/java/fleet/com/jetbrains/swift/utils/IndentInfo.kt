/*
 * Pairs an indent depth with whether a content line lowered it.
 */
package fleet.com.jetbrains.swift.utils

internal data class IndentInfo(val depth: Int, val isFromEarlyContent: Boolean)
