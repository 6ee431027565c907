/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.af.v4.system.common.core.exception;

// 编码规范类异常
public class CheckedException extends RuntimeException {
    public CheckedException(String message) {
        super(message);
    }
}
