/*
 * Checked exception that carries only a caller-supplied message and no other state.
 */
package za.co.lannelor.util;

public class InvalidPermissionsException extends Exception {

    public InvalidPermissionsException(String message) {
        super(message);
    }
}
