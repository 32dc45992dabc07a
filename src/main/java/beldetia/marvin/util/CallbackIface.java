/*
 * Single-method hook that takes a command name and a data object and may return a result.
 */
package beldetia.marvin.util;

public interface CallbackIface {
    Object callback(String cmd, Object data);
}
