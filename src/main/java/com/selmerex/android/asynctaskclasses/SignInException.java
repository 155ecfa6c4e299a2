/*
 * Exception that carries an integer code next to its message. The message goes to the base
 * Exception and is also kept in its own field.
 */
package com.selmerex.android.asynctaskclasses;

public class SignInException extends Exception {
    private int ExceptionNumber;
    private String ExceptionMessage;

    public SignInException(int _ExceptionNumber, String _ExceptionMessage) {
        super(_ExceptionMessage);
        this.ExceptionNumber = _ExceptionNumber;
        this.ExceptionMessage = _ExceptionMessage;
    }
}
