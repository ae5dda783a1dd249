/*
 * Enum of three document kinds, AUTO, TEXT and IMAGE, without codes.
 */
package com.alvario.easyview.ezview;

public enum DocumentKind {
    AUTO, TEXT, IMAGE;
}
