// Stand-in for an obfuscated library type: thrown when a late-initialized property is read unset.
package errors;

public class UninitializedPropertyException extends RuntimeException {
    public UninitializedPropertyException(String message) {
        super(message);
    }
}
