/*
 * Checks that the addresses CameraUtility returns for a byte array and a direct ByteBuffer read
 * back their bytes through Unsafe.
 */
package com.fenvozo.camerareader;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilityTest {

    /**
     * Unsafe has no public constructor, so its single instance is taken from the private theUnsafe
     * field; other tests reuse this to read frame pointers.
     */
    static Unsafe unsafe() throws Exception {
        Field f = Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        return (Unsafe) f.get(null);
    }

    @Test
    public void addressesReadTheBytesWrittenIntoArrayAndDirectBuffer() throws Exception {
        Unsafe unsafe = unsafe();
        byte[] array = {1, 2, 3};
        long arrayAddress = CameraUtility.getMemoryAddressOfByteArray(array);
        // Written after the address is taken, so reading 42 shows the address reaches the array's
        // live storage.
        array[2] = 42;
        assertEquals(1, unsafe.getByte(arrayAddress));
        assertEquals(42, unsafe.getByte(arrayAddress + 2));

        ByteBuffer buffer = ByteBuffer.allocateDirect(4);
        buffer.put(3, (byte) 7);
        long bufferAddress = CameraUtility.getDirectMemoryAddressOfByteArray(buffer);
        assertEquals(7, unsafe.getByte(bufferAddress + 3));
    }
}
