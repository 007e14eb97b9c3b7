// Stand-in for the platform's decimal field property.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        super(null, BigDecimal.class, BigDecimal.ZERO);
    }
}
