// Stand-in for the platform's star rating control: keeps its score; the host's rating fires its listeners.
package kd.bos.form.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RateEvent;
import kd.bos.form.control.events.RateListener;

public class Rate extends Control {
    private final List<RateListener> listeners = new ArrayList<>();
    private BigDecimal rateScore;

    public void addRateListener(RateListener listener) {
        listeners.add(listener);
    }

    public BigDecimal getRateScore() {
        return rateScore;
    }

    public void setRateScore(BigDecimal rateScore) {
        this.rateScore = rateScore;
    }

    /** The host's part: the user gives a score. */
    public void rate(Number score) {
        rateScore = new BigDecimal(score.toString());
        for (RateListener l : new ArrayList<>(listeners)) {
            l.update(new RateEvent(this, score));
        }
    }
}
