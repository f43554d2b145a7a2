/*
 * A single static int shared by every caller; its start value is 0.
 */
package dalrarel.A.A;

/** A counter that checks read; nothing sets it. */
public class D {
    public static int z;
}
