package com.renrato.type;

/**
 * Answer of the delete and log upload calls. Nothing of it is read; unknown keys such as msg
 * are ignored by the parser.
 */
public class ResponseInfo {
}
