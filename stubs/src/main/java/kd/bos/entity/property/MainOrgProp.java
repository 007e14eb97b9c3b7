// Stand-in for the platform's main organisation field property.
package kd.bos.entity.property;

public class MainOrgProp extends BasedataProp {
}
