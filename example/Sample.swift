import Foundation

/// A box around one value.
/// - Parameter value: the value to keep
@dynamicMemberLookup
final class Box<T: Equatable> {
  private(set) var value: T
  var isEmpty: Bool { false }

  init(value: T) { self.value = value }

  func map<U>(_ transform: @escaping (T) async throws -> U) async rethrows -> Box<U> where U: Equatable {
    Box<U>(value: try await transform(value))
  }
}

enum Token: Equatable {
  case number(Int), word(String)
  case end
}

func describe(_ tokens: [Token]) -> String {
  var parts: [String] = []
  for case let .number(n) in tokens where n > 0 {
    parts.append("n: \(n)")
  }
  switch tokens.first {
  case .word(let w)?: parts.append(w)
  case nil, .end?: break
  default: parts.append(tokens.isEmpty ? "none" : "other")
  }
#if compiler(>=6)
  let pattern = /[a-z]+/
#else
  let pattern = #/[a-z]+/#
#endif
  guard let first = parts.first else { return "" }
  return first + parts.dropFirst().map { $0.uppercased() }.joined(separator: ", ") + "\(pattern)"
}
