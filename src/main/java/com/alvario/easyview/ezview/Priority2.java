/*
 * Enum of two priority levels, NORMAL and HIGH, without codes.
 */
package com.alvario.easyview.ezview;

public enum Priority2 {
    NORMAL, HIGH;
}
