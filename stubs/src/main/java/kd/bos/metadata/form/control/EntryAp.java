// Stand-in for the platform's design of an entry (grid) on a form.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryAp> {
}
