// Stand-in for the platform's creator field property (a user reference).
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {
}
