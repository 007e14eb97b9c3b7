// Stand-in for the platform's date field property.
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        super(null, Date.class, null);
    }
}
