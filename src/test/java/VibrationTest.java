/*
 * Checks that a hurt hero makes the device vibrate only when GameCore.vibration is 1, by swapping
 * the emulator's device for a counting proxy after a new game starts.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class VibrationTest {
    static int vibrations;

    /** Wraps the host's device so that Display.vibrate calls are counted. */
    static void countVibrations() {
        Device device = DeviceFactory.getDevice();
        // The proxy counts calls by method name and forwards every call to the wrapped device, so
        // the device still works.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            vibrations++;
                        }
                        return method.invoke(device, args);
                    }
                }));
    }

    @Test
    public void aHurtHeroVibratesOnlyWithTheOptionOn() throws Exception {
        Emu.newGame();
        countVibrations();
        GameCore.saveState[24] = 20;
        Monster slime = Emu.actor(1, 7);
        GameCore.vibration = 0;
        // Waits until the hero's short at saveState offset 2 drops below 9 or byte 24 drops below
        // 20, so a hit lands with the option off.
        Emu.meet(slime, () -> TileMap2.readShort(GameCore.saveState, 2) < 9 || GameCore.saveState[24] < 20);
        assertEquals(0, vibrations);
        GameCore.vibration = 1;
        Emu.meet(slime, () -> vibrations > 0);
    }
}
