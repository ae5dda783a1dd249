/*
 * Enum of two archive kinds, IMAGE and ZIP, without codes.
 */
package com.alvario.easyview.ezview;

public enum ArchiveKind {
    IMAGE, ZIP;
}
