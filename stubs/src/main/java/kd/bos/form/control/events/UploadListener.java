// Stand-in for the platform's listener of uploads; each event does nothing unless the listener takes it.
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent evt) {
    }

    default void remove(UploadEvent evt) {
    }
}
