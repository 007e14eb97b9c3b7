// Stand-in for the platform's picture list: keeps the pictures shown; the host's uploads and removals fire its
// listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class ImageList extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();
    private String[] imageUrls = new String[0];

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    public String[] getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(String[] imageUrls) {
        this.imageUrls = imageUrls;
    }

    /** The host's part: pictures uploaded, by their addresses. */
    public void upload(Object... urls) {
        for (UploadListener l : new ArrayList<>(listeners)) {
            l.upload(new UploadEvent(this, urls, null));
        }
    }

    /** The host's part: the pictures at these positions removed. */
    public void remove(Object... indexes) {
        for (UploadListener l : new ArrayList<>(listeners)) {
            l.remove(new UploadEvent(this, null, indexes));
        }
    }
}
