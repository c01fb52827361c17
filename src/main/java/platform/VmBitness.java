/*
 * Guesses the VM word size: any architecture name containing "64" counts as 64-bit.
 */
package platform;

/**
 * Word size of the running VM, read from its architecture name, for PlatformCheck.
 */
final class VmBitness {

    /**
     * @return 32 or 64
     */
    static int getBitness() {
        // A missing os.arch property defaults to "", which gives 32.
        return System.getProperty("os.arch", "").contains("64") ? 64 : 32;
    }
}
