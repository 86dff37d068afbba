/*
 * Checks DeviceFamilyType lookups: typeOf maps a category such as POSPrinter to a name that
 * valueOf accepts, and there are nine families. valueOf and typeOf throw IllegalArgumentException
 * for an unknown name, for null, or for a category they do not know.
 */
package oracle.retail.xstore.hardware.service.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DeviceFamilyTypeTest {
    @Test
    void familiesAreFoundByNameAndByCategory() {
        DeviceFamilyType printer = DeviceFamilyType.valueOf(DeviceFamilyType.typeOf("POSPrinter"));

        assertEquals("POSPRINTER", printer.getName());
        assertEquals("POSPrinter", printer.getCategory());
        assertEquals(9, DeviceFamilyType.values().length);
    }

    @Test
    void unknownNamesAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> DeviceFamilyType.valueOf("NOSUCHFAMILY"));
        assertThrows(IllegalArgumentException.class, () -> DeviceFamilyType.valueOf(null));
        // Keylock is a category that typeOf does not map.
        assertThrows(IllegalArgumentException.class, () -> DeviceFamilyType.typeOf("Keylock"));
    }
}
