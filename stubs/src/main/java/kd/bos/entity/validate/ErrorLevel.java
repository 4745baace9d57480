// Plain stand-in of the host platform's message level.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning, FatalError
}
