package unnamed;

/**
 * The values are sines times 1024, so 512 at 30 degrees means 0.5.
 */
public final class SineTable {
    
    static int[] sineTable;

    static {
        // sine of 0..90 degrees in 10 degree steps, scaled by 1024
        sineTable = new int[] {0, 178, 350, 512, 658, 784, 887, 962, 1008, 1024};
    }
    
}
