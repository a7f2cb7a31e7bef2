/*
 * Declares 3D filters (mean, top-hat, median, minimum and maximum) that run in the native library
 * jni3DFilters, which is loaded once, when the class is first initialized; if it cannot be found,
 * class initialization fails with UnsatisfiedLinkError. Each filter takes a two-dimensional array
 * holding a width × height × depth image and the radii rx, ry, rz, and returns a new array of the
 * same type, with byte and 16-bit short variants.
 */
package fish;

final public class Jni3DFilters {

    static {
        // loadLibrary : file name without extension (will be .DLL form Windows, .so for UNIX and .jnilib for MacOs)
        System.loadLibrary("jni3DFilters");
    }

    private native byte[][] jniMean3D(byte[][] img, int width, int height, int depth, int rx, int ry, int rz);

    private native byte[][] jniTopHat3D(byte[][] img, int width, int height, int depth, int rx, int ry, int rz);

    private native short[][] jniTopHat3D_16(short[][] img, int width, int height, int depth, int rx, int ry, int rz);

    private native short[][] jniMean3D_16(short[][] img, int width, int height, int depth, int rx, int ry, int rz);

    private native byte[][] jniMedian3D(byte[][] img, int width, int height, int depth, int rx, int ry, int rz);

    /**
     * Unlike the private instance declarations, this is public and static, so other classes call
     * it without creating an instance.
     */
    public native static short[][] jniMedian3D_16(short[][] img, int width, int height, int depth, int rx, int ry, int rz);

    private native byte[][] jniMinimum3D(byte[][] img, int width, int height, int depth, int rx, int ry, int rz);

    private native short[][] jniMinimum3D_16(short[][] img, int width, int height, int depth, int rx, int ry, int rz);

    private native byte[][] jniMaximum3D(byte[][] img, int width, int height, int depth, int rx, int ry, int rz);

    private native short[][] jniMaximum3D_16(short[][] img, int width, int height, int depth, int rx, int ry, int rz);

}
