// Stand-in for the platform's progress bar: keeps its percent and running state; each tick fires its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private int percent;
    private boolean started;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** The host's part: one timer tick of a started bar; a progress a listener sets is shown. */
    public void tick() {
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            ProgressEvent evt = new ProgressEvent(this);
            l.onProgress(evt);
            if (evt.getProgress() >= 0) {
                percent = evt.getProgress();
            }
        }
    }
}
