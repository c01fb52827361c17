package platform;

/**
 * Logic for checking what platform we're running on
 */
public final class PlatformCheck {

    /**
     * This JVM is 32 bit
     */
    public static final boolean is32Bit = VmBitness.getBitness() == 32;
}
