/*
 * There are two constants only, so a monitored change is either textual or numeric.
 */
package unnamed;

// Kind of a monitored value change: before/after are Strings (Text) or Amounts (Number).
public enum ValueKind {
    Text, Number
}
