// Stand-in for the platform's event of a star rating given.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RateEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Number rateScore;

    public RateEvent(Object source, Number rateScore) {
        super(source);
        this.rateScore = rateScore;
    }

    public Number getRateScore() {
        return rateScore;
    }
}
