package com.alvario.ezlib.text;

/**
 * Kind of an in-text marker written by HtmlConverter: \u007F followed by one of \u0001..\u0004.
 */
public enum TagType {
    NONE, IMG, RUBY, CMT_BEG, CMT_END
}
