// Stand-in for the JavaPOS device services (the devices are a host this machine lacks): one generic
// service, a java.lang.reflect.Proxy of the category's service interface, for every entry of jpos.xml
// that names this factory. Getters answer what the matching setter stored, else the entry's property
// of that name, else the type's zero. open/close/claim/release keep the state, checkHealth sets a
// health text, and every other call is written as a line "method(args)" to the entry's outputFile; an
// array argument gets its first element from the entry property named after the method. directIO
// answers with a DirectIOEvent; while DataEventEnabled and DeviceEnabled, each input the entry queues
// (DataCount) arrives as a DataEvent; openDrawer opens the drawer, which closes after the entry's
// DrawerCloseDelay (ms), each with a StatusUpdateEvent; in AsyncMode a print call ends with an
// OutputCompleteEvent.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import dtv.util.DtvThreadFactory;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;
import jpos.services.EventCallbacks;

public class JposDeviceServiceFactory implements JposServiceInstanceFactory {

    @Override
    public JposServiceInstance createInstance(String argLogicalName, JposEntry argEntry) throws JposException {
        String category = String.valueOf(argEntry.getPropertyValue(JposEntry.DEVICE_CATEGORY_PROP_NAME));
        String version = String.valueOf(argEntry.getPropertyValue(JposEntry.JPOS_VERSION_PROP_NAME)).replace(".", "");
        try {
            Class<?> service = Class.forName("jpos.services." + category + "Service" + version);
            return (JposServiceInstance) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {service, JposServiceInstance.class}, new DeviceService(argLogicalName, argEntry));
        } catch (ClassNotFoundException ex) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "no service interface for " + category, ex);
        }
    }

    private static final class DeviceService implements InvocationHandler {
        private final String _name;
        private final JposEntry _entry;
        private final Map<String, Object> _values = new ConcurrentHashMap<>();
        private final ScheduledExecutorService _events;
        private final Path _output;
        private volatile EventCallbacks _callbacks;
        private int _inputs;

        private DeviceService(String argName, JposEntry argEntry) {
            _name = argName;
            _entry = argEntry;
            _events = Executors.newSingleThreadScheduledExecutor(DtvThreadFactory.make(argName + "-events"));
            Object output = argEntry.getPropertyValue("outputFile");
            _output = Paths.get(output == null ? argName + ".txt" : output.toString());
        }

        @Override
        public Object invoke(Object argProxy, Method argMethod, Object[] argArgs) throws Throwable {
            String name = argMethod.getName();
            Object[] args = argArgs == null ? new Object[0] : argArgs;
            if (argMethod.getDeclaringClass() == Object.class) {
                return name.equals("equals") ? argProxy == args[0]
                        : name.equals("hashCode") ? System.identityHashCode(argProxy) : "DeviceService[" + _name + "]";
            }
            switch (name) {
                case "open":
                    _callbacks = (EventCallbacks) args[1];
                    _values.put("State", JposConst.JPOS_S_IDLE);
                    return null;
                case "close":
                    _values.keySet().removeAll(Arrays.asList("Claimed", "DeviceEnabled", "DataEventEnabled"));
                    _values.put("State", JposConst.JPOS_S_CLOSED);
                    return null;
                // claim and release only set Claimed. claim ignores its timeout, and neither call
                // checks that the service is open. JavaPOS throws JPOS_E_CLOSED for these calls on
                // a closed service, and JPOS_E_ILLEGAL for a release without a claim.
                case "claim":
                case "release":
                    _values.put("Claimed", name.equals("claim"));
                    return null;
                // Every level passes without any test, so CheckHealthText always reports success.
                case "checkHealth":
                    _values.put("CheckHealthText", _name + ": health check level " + args[0] + " passed");
                    return null;
                case "deleteInstance":
                    _events.shutdownNow();
                    return null;
                default:
                    break;
            }
            // Getters answer in every state, even before open and after close. JavaPOS services
            // throw JPOS_E_CLOSED for most properties then.
            if (name.startsWith("get") && args.length == 0) {
                return get(name.substring(3), argMethod.getReturnType());
            }
            if (name.startsWith("set") && args.length == 1) {
                _values.put(name.substring(3), args[0]);
                deliverInput();
                return null;
            }
            write(name + Arrays.stream(args).map(DeviceService::format).collect(Collectors.joining(", ", "(", ")")));
            fillArrays(name, args);
            if (name.equals("directIO")) {
                int[] data = (int[]) args[1];
                fire(c -> c.fireDirectIOEvent(new DirectIOEvent(c.getEventSource(), (Integer) args[0],
                        data != null && data.length > 0 ? data[0] : 0, args[2])));
            }
            else if (name.equals("openDrawer")) {
                // The drawer closes by itself after DrawerCloseDelay ms, or at once when the entry
                // sets none. A real drawer stays open until someone shuts it by hand.
                setDrawerOpened(true);
                _events.schedule(() -> setDrawerOpened(false), get("DrawerCloseDelay", int.class), TimeUnit.MILLISECONDS);
            }
            else if (name.startsWith("print") && get("AsyncMode", boolean.class)) {
                int outputId = get("OutputID", int.class) + 1;
                _values.put("OutputID", outputId);
                fire(c -> c.fireOutputCompleteEvent(new OutputCompleteEvent(c.getEventSource(), outputId)));
            }
            return argMethod.getReturnType() == void.class ? null : zero(argMethod.getReturnType());
        }

        @SuppressWarnings("unchecked")
        private <T> T get(String argProperty, Class<T> argType) {
            Object value = _values.get(argProperty);
            if (value == null) {
                Object entryValue = _entry.getPropertyValue(argProperty);
                value = entryValue == null ? zero(argType) : convert(entryValue.toString(), argType);
            }
            return (T) value;
        }

        private static Object zero(Class<?> argType) {
            if (argType.isArray()) {
                return Array.newInstance(argType.getComponentType(), 0);
            }
            return argType == String.class ? "" : argType.isPrimitive() ? Array.get(Array.newInstance(argType, 1), 0) : null;
        }

        /** @return the text as the type, or null where it cannot be one */
        private static Object convert(String argText, Class<?> argType) {
            try {
                if (argType == int.class || argType == Integer.class) {
                    return Integer.valueOf(argText.trim());
                }
                if (argType == long.class || argType == Long.class) {
                    return Long.valueOf(argText.trim());
                }
                if (argType == boolean.class || argType == Boolean.class) {
                    return argText.trim().matches("(?i)true|false") ? Boolean.valueOf(argText.trim()) : null;
                }
                if (argType == int[].class) {
                    return Arrays.stream(argText.split(",")).mapToInt(t -> Integer.parseInt(t.trim())).toArray();
                }
            } catch (NumberFormatException ex) {
                return null;
            }
            return argType == String.class ? argText : argType == byte[].class ? argText.getBytes(StandardCharsets.UTF_8) : null;
        }

        /** Sets the first element of each array argument from the entry property named after the method. */
        private void fillArrays(String argMethod, Object[] argArgs) {
            Object value = _entry.getPropertyValue(argMethod);
            for (Object arg : argArgs) {
                if (value != null && arg != null && arg.getClass().isArray() && Array.getLength(arg) > 0) {
                    Object element = convert(value.toString(), arg.getClass().getComponentType());
                    if (element != null) {
                        Array.set(arg, 0, element);
                    }
                }
            }
        }

        /** Delivers the queued inputs as DataEvents while data events and the device are enabled. */
        private synchronized void deliverInput() {
            // All queued inputs go out in one pass, because DataEventEnabled stays true here. A
            // JavaPOS service sets DataEventEnabled to false as each DataEvent is delivered, so
            // the application must enable it again for the next input.
            while (get("DataEventEnabled", boolean.class) && get("DeviceEnabled", boolean.class)
                    && get("DataCount", int.class) > 0) {
                _values.put("DataCount", get("DataCount", int.class) - 1);
                int input = ++_inputs;
                fire(c -> c.fireDataEvent(new DataEvent(c.getEventSource(), input)));
            }
        }

        private void setDrawerOpened(boolean argOpened) {
            _values.put("DrawerOpened", argOpened);
            int status = argOpened ? CashDrawerConst.CASH_SUE_DRAWEROPEN : CashDrawerConst.CASH_SUE_DRAWERCLOSED;
            fire(c -> c.fireStatusUpdateEvent(new StatusUpdateEvent(c.getEventSource(), status)));
        }

        private void fire(java.util.function.Consumer<EventCallbacks> argEvent) {
            EventCallbacks callbacks = _callbacks;
            if (callbacks != null) {
                _events.execute(() -> argEvent.accept(callbacks));
            }
        }

        private synchronized void write(String argLine) {
            try {
                if (_output.getParent() != null) {
                    Files.createDirectories(_output.getParent());
                }
                Files.writeString(_output, argLine + System.lineSeparator(), StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }

        private static String format(Object argValue) {
            if (argValue instanceof String) {
                return '"' + ((String) argValue).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                        .replace("\r", "\\r").replace("\u001b", "\\e") + '"';
            }
            String text = Arrays.deepToString(new Object[] {argValue});
            return text.substring(1, text.length() - 1);
        }
    }
}
