// Stand-in for the platform's message box answers; an OK answers Yes.
package kd.bos.form;

public enum MessageBoxResult {
    None, Yes, No, Cancel, OK, Abort, Retry, Ignore
}
