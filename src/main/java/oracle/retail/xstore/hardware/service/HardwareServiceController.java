/*
 * Receives "CONTROL" messages from a connection, runs the matching device operation and sends back
 * exactly one response per message. Device settings come from an IConfig and open devices are
 * tracked by an IDeviceRegistry. Deleting the override file replaces both of them. Opening and
 * closing devices run on a shared pool of ten threads, and each caller waits at most 20000 ms.
 * Enable and disable change only the in-memory config; SaveOverride later persists the disabled
 * devices to a properties file.
 */
package oracle.retail.xstore.hardware.service;

import dtv.hardware.jposservice.connection.IMessageListener;
import dtv.hardware.jposservice.protocol.Message;
import dtv.hardware.jposservice.protocol.MessageBuilder;
import dtv.util.FileUtils;
import dtv.util.StringUtils;
import dtv.util.config.locator.GlobalConfigPathElement;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import jpos.JposException;

import oracle.retail.xstore.hardware.service.config.IConfig;
import oracle.retail.xstore.hardware.service.config.PropertyFileConfig;
import oracle.retail.xstore.hardware.service.connection.IConnection;
import oracle.retail.xstore.hardware.service.device.DeviceFamilyType;
import oracle.retail.xstore.hardware.service.device.IDevice;
import oracle.retail.xstore.hardware.service.deviceconfig.JposDeviceInfo;
import oracle.retail.xstore.hardware.service.registry.DeviceRegistry;
import oracle.retail.xstore.hardware.service.registry.IDeviceRegistry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HardwareServiceController implements IMessageListener {

  private static final Logger LOG = LogManager.getLogger(HardwareServiceController.class);

  /**
   * Not final because deleteConfigOverride swaps in a freshly loaded config.
   */
  private IConfig _config;
  /**
   * Rebuilt together with _config in deleteConfigOverride so the registry always reads the current
   * config.
   */
  private IDeviceRegistry _registry;
  private final IConnection _connection;
  private final ExecutorService _executor;

  public HardwareServiceController(IConfig argConfig, IConnection argConnection) {
    _config = argConfig;
    // Ten threads cap how many open or close tasks run at once; further submissions wait in the
    // pool's queue.
    _executor = Executors.newFixedThreadPool(10);
    _connection = argConnection;
    _connection.registerMessageListener("CONTROL", this);
    _registry = new DeviceRegistry(_config);
  }

  /**
   * Throws if the name has no open device in the registry. Otherwise it runs a CloseDeviceTask on
   * the pool and returns that task's boolean, which is false when the device's close threw a
   * JposException.
   */
  private boolean closeDevice(String argDeviceName) throws Exception {
    IDevice device = _registry.getDeviceForName(argDeviceName);

    if (device == null) {
      throw new Exception("no active device named '" + argDeviceName + "' found");
    }

    Future<Boolean> result = _executor.submit(new CloseDeviceTask(device));

    int timeout = 20000;
    try {
      return result.get(timeout, TimeUnit.MILLISECONDS);
    } catch (InterruptedException ex) {
      // Restores the interrupt flag before rethrowing so code further up can still see the
      // interruption.
      Thread.currentThread().interrupt();
      LOG.error("Stop interrupted");
      throw ex;
    } catch (TimeoutException ex) {
      LOG.warn("Device '{}' exceeded stop time limit of {} ms.", device.getName(), timeout);
      // cancel(true) interrupts the worker thread; the task has already removed the device from
      // the registry before closing it.
      result.cancel(true);
      throw ex;
    }
  }

  /**
   * deleteIfExists returns false when there is no file, and config and registry are reloaded only
   * when a file was actually removed. The response data carries that boolean.
   */
  public Message deleteConfigOverride(Message argParameters) throws IOException {
    boolean deleted = Files.deleteIfExists(getOverrideLocation());

    if (deleted) {
      _config = new PropertyFileConfig();
      _registry = new DeviceRegistry(_config);
    }

    return MessageBuilder.createSuccessDataResponse(argParameters, deleted);
  }

  /**
   * Only disabled devices produce an entry. For example, keys A and B with only B disabled yield
   * {B.Enabled=false}, and an all-enabled config yields an empty set.
   */
  protected Properties determineOverrideProperties() {
    Properties props = new Properties();

    for (String deviceKey : _config.getDeviceKeys()) {
      if (!_config.isDeviceEnabled(deviceKey)) {
        props.put(deviceKey + ".Enabled", "false");
      }
    }

    return props;
  }

  /**
   * Changes only the in-memory config; nothing is written to disk and no device is opened or
   * closed.
   */
  public Message disableDevice(Message argParameters) throws Exception {
    String deviceKey = argParameters.getString("Device");
    _config.setDeviceEnabled(deviceKey, false);
    return MessageBuilder.createSuccessResponse(argParameters);
  }

  public Message enableDevice(Message argParameters) throws Exception {
    String deviceKey = argParameters.getString("Device");
    _config.setDeviceEnabled(deviceKey, true);
    return MessageBuilder.createSuccessResponse(argParameters);
  }

  /**
   * The path is relative to the working directory: config, then the first patch-override path
   * entry, then HwsDevices.properties. It needs at least one such entry.
   */
  protected Path getOverrideLocation() {
    return Paths.get("config", GlobalConfigPathElement.PATCH_OVERRIDE.getConfigPathEntries().get(0),
        "HwsDevices.properties");
  }

  /**
   * Every branch, including wrong subject, unknown command and any Throwable, produces a response,
   * so exactly one message goes back per request.
   */
  @Override
  public void handleMessage(Message argParameters) {
    Message response;

    try {
      if ("CONTROL".equals(argParameters.getSubject())) {
        String command = argParameters.getCommand();

        switch (command) {
          case "ListAvailable":
            response = listAvailableDevices(argParameters);
            break;

          case "ListOpen":
            response = listOpenDevices(argParameters);
            break;

          case "ListRegistry":
            response = listRegisteredDevices(argParameters);
            break;

          case "Start":
            response = startDevice(argParameters);
            break;

          case "StartJPOS":
            response = startJPOSDevice(argParameters);
            break;

          case "Stop":
            response = stopDevice(argParameters);
            break;

          // Succeeds only if every open device closed with a true result within the shared time
          // limit.
          case "Close":
            response = stopAllDevices()
                ? MessageBuilder.createSuccessResponse(argParameters)
                : MessageBuilder.createErrorResponse(argParameters, "Some devices failed to close.");
            break;

          case "EnableDevice":
            response = enableDevice(argParameters);
            break;

          case "DisableDevice":
            response = disableDevice(argParameters);
            break;

          case "SaveOverride":
            response = saveConfigOverride(argParameters);
            break;
          case "DeleteOverride":
            response = deleteConfigOverride(argParameters);
            break;

          default:
            // At debug level the whole message is logged; otherwise only subject and command are.
            // Both use warn level.
            if (LOG.isDebugEnabled()) {
              LOG.warn("got message with unknown command: ['{}']", argParameters);
            } else {
              LOG.warn("got message with unknown command: ['{} {}']", argParameters.getSubject(), argParameters.getCommand());
            }
            response = MessageBuilder.createErrorResponse(argParameters, "unknown command");
        }
      } else {
        if (LOG.isDebugEnabled()) {
          LOG.warn("got message with wrong subject: ['{}']", argParameters);
        } else {
          LOG.warn("got message with wrong subject: ['{} {}']", argParameters.getSubject(), argParameters.getCommand());
        }
        response = MessageBuilder.createErrorResponse(argParameters, "wrong subject");
      }
    } catch (Throwable ex) {
      LOG.catching(ex);
      response = MessageBuilder.createErrorResponse(argParameters, ex);
    }
    _connection.sendMessage(response);
  }

  /**
   * Builds one entry per configured key as key:family:usages:enabled:implementation, joins the
   * entries with ";" and joins the usages with ",". For example, "K1:F:u1,u2:true:Impl".
   */
  private Message listAvailableDevices(Message argParameters) {
    List<String> devices = _config.getDeviceKeys();

    //TODO: find a serialization mechanism for complex data (maybe this already exists?)
    String devList = devices.stream()
        .map(device -> {
          String family = _config.getDeviceFamily(device);
          String uses = String.join(",", _config.getDeviceUsages(device));
          String enabled = Boolean.toString(_config.isDeviceEnabled(device));
          String implClass = StringUtils.nonNull(_config.getDeviceImplementation(device));
          return String.join(":", device, family, uses, enabled, implClass);
        })
        .collect(Collectors.joining(";"));

    return MessageBuilder.createResponse(argParameters, "Devices", devList);
  }

  /**
   * Lists only devices currently open in the registry, each as name:type-name.
   */
  private Message listOpenDevices(Message argParameters) {
    List<IDevice> devices = _registry.getDevices();

    //TODO: find a serialization mechanism for complex data (maybe this already exists?)
    String devList = devices.stream()
        .map(x -> x.getName() + ":" + x.getConfig().getType().getName())
        .collect(Collectors.joining(";"));

    return MessageBuilder.createResponse(argParameters, "Devices", devList);
  }

  /**
   * Reports the JPOS registry entries as deviceName:categoryName, whether or not they are open.
   */
  private Message listRegisteredDevices(Message argParameters) {
    Collection<JposDeviceInfo> devices = _registry.getJposDeviceRegistry().getDevices();

    //TODO: find a serialization mechanism for complex data (maybe this already exists?)
    String devList = devices.stream()
        .map(x -> String.join(":", x.deviceName(), x.categoryName()))
        .collect(Collectors.joining(";"));

    return MessageBuilder.createResponse(argParameters, "Devices", devList);
  }

  /**
   * Runs the registry's open call on a pool thread so a hanging device can be abandoned after
   * 20000 ms. A null result is passed back, and startDevice turns it into an error response.
   */
  private IDevice openDevice(String argDeviceName, DeviceFamilyType argDeviceType, IConnection argConnection)
      throws Exception {
    Callable<IDevice> startupHandler = () -> {
      LOG.info("Starting device '{}' of type '{}' ...", argDeviceName, argDeviceType);
      return _registry.openDevice(argDeviceName, argDeviceType, argConnection);
    };

    Future<IDevice> result = _executor.submit(startupHandler);

    int timeout = 20000;
    try {
      return result.get(timeout, TimeUnit.MILLISECONDS);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      LOG.error("Startup interrupted");
      throw ex;
    } catch (TimeoutException ex) {
      LOG.warn("Device '{}' exceeded start time limit of {} ms - stopping startup.", argDeviceName, timeout);
      result.cancel(true);
      throw ex;
    }
  }

  /**
   * Rewrites the whole override file from the current config, replacing any earlier override.
   */
  public Message saveConfigOverride(Message argParameters)
      throws IOException {
    Properties props = determineOverrideProperties();
    return saveProperties(argParameters, props);
  }

  /**
   * Creates missing parent directories first. Properties.store writes an empty comment line and a
   * timestamp line ahead of the entries. A write failure becomes an error response instead of an
   * exception.
   */
  protected Message saveProperties(Message argParameters, Properties argProps) {
    Path targetFile = getOverrideLocation();
    Path targetDir = targetFile.getParent();

    FileUtils.buildDirectoryAsNeeded(targetDir.toFile());

    try (Writer w = new FileWriter(targetFile.toFile())) {
      argProps.store(w, "");
      return MessageBuilder.createSuccessResponse(argParameters);
    } catch (IOException e) {
      return MessageBuilder.createErrorResponse(argParameters, e);
    }
  }

  /**
   * "Device" holds the config key. The device family and the name passed to openDevice are both
   * looked up from the config for that key. Failures are logged with the family and rethrown, so
   * handleMessage turns them into an error response. An empty key throws.
   */
  public Message startDevice(Message argParameters) throws Exception {
    String deviceKey = argParameters.getString("Device");

    if (!StringUtils.isEmpty(deviceKey)) {
      try {
        // valueOf turns the configured family string into a DeviceFamilyType and fails if the
        // string matches no constant.
        DeviceFamilyType type = DeviceFamilyType.valueOf(_config.getDeviceFamily(deviceKey));
        return openDevice(_config.getDeviceName(deviceKey), type, _connection) != null
            ? MessageBuilder.createSuccessResponse(argParameters)
            : MessageBuilder.createErrorResponse(argParameters, "Device startup failed.");
      } catch (Throwable ex) {
        LOG.error("EXCEPTION STARTING DEVICE '{}' OF TYPE '{}'", deviceKey, _config.getDeviceFamily(deviceKey), ex);
        throw ex;
      }
    }
    throw new Exception("Device name missing in start request ['" + argParameters + "']");
  }

  /**
   * Treats the key as a JPOS registry device name and maps its category through typeOf to a family
   * name. That family is stored in the config under the same key so startDevice can resolve it. An
   * empty key returns an error response instead of throwing.
   */
  public Message startJPOSDevice(Message argParameters) throws Exception {
    String deviceKey = argParameters.getString("Device");
    if (!StringUtils.isEmpty(deviceKey)) {
      String category = _registry.getJposDeviceRegistry().getDeviceByName(deviceKey).categoryName();
      String familyName = DeviceFamilyType.typeOf(category);
      _config.addDeviceFamily(deviceKey, familyName);

      return startDevice(argParameters);
    } else {
      return MessageBuilder.createErrorResponse(argParameters, "Device startup failed.");
    }
  }

  /**
   * Submits one CloseDeviceTask per open device, and invokeAll waits at most 20000 ms for all of
   * them together. A task still running then is cancelled, so its get throws and this returns
   * false. A task that threw also leads to false, as does the first task returning false. With no
   * open devices the method returns true.
   */
  public boolean stopAllDevices() {
    List<IDevice> devices = _registry.getDevices();
    List<Callable<Boolean>> tasks = devices.stream()
        .map(device -> new CloseDeviceTask(device))
        .collect(Collectors.toList());
    try {
      List<Future<Boolean>> results = _executor.invokeAll(tasks, 20000, TimeUnit.MILLISECONDS);
      // compare the task outcomes, not the futures themselves
      for (Future<Boolean> result : results) {
        if (!Boolean.TRUE.equals(result.get())) {
          return false;
        }
      }
      return true;
    } catch (InterruptedException ex) {
      LOG.error("Stop interrupted", ex);
      return false;
    } catch (Exception ex) {
      LOG.error("EXCEPTION CLOSING DEVICES", ex);
      return false;
    }
  }

  /**
   * Removes the device from the registry before closing it, so a device whose close fails or hangs
   * no longer appears as open. Only a JposException is turned into false; other exceptions
   * propagate through the Future.
   */
  private class CloseDeviceTask implements Callable<Boolean> {

    private final IDevice _device;

    private CloseDeviceTask(IDevice device) {
      this._device = device;
    }

    @Override
    public Boolean call() throws Exception {
      String deviceName = _device.getName();
      LOG.info("Closing device '{}' of type '{}' ...", deviceName, _device.getCategory());
      _registry.removeDevice(_device);

      try {
        _device.close();
        LOG.debug("Device '{}' was closed successfully", deviceName);
        return true;
      } catch (JposException ex) {
        LOG.error("EXCEPTION CLOSING DEVICE '{}'", deviceName, ex);
        return false;
      }
    }
  }

  /**
   * Maps the key to a device name through the config and closes that device. A false close result
   * yields an error response. Errors such as no open device or a timeout are logged with the
   * family and rethrown, and an empty key throws.
   */
  public Message stopDevice(Message argParameters) throws Exception {
    String deviceKey = argParameters.getString("Device");
    if (!StringUtils.isEmpty(deviceKey)) {
      try {
        return closeDevice(_config.getDeviceName(deviceKey))
            ? MessageBuilder.createSuccessResponse(argParameters)
            : MessageBuilder.createErrorResponse(argParameters, "Device startup failed.");
      } catch (Throwable ex) {
        LOG.error("EXCEPTION STOPPING DEVICE '{}' OF TYPE '{}'", deviceKey, _config.getDeviceFamily(deviceKey), ex);
        throw ex;
      }
    }
    throw new Exception("device name missing in stop request ['" + argParameters + "']");
  }
}
