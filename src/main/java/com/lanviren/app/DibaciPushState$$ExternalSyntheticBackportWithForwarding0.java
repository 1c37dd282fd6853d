/*
 * Declares an empty final class with no fields or methods.
 */
package com.lanviren.app;

public final class DibaciPushState$$ExternalSyntheticBackportWithForwarding0 {
}
