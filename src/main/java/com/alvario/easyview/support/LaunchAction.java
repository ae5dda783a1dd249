/*
 * Four launch behaviours, each declared with an integer code.
 */
package com.alvario.easyview.support;

public enum LaunchAction {
    
    APP_EXIT(0),
    OPEN_LAST(1),
    OPEN_NEXT(2),
    OPEN_TEXT_SELECT(3);

    
    LaunchAction(int code) {
    }
}
