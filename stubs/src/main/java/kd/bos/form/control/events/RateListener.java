// Stand-in for the platform's listener of star ratings.
package kd.bos.form.control.events;

public interface RateListener {
    void update(RateEvent evt);
}
