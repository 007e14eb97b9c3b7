// Stand-in for the platform's join types of data sets.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
