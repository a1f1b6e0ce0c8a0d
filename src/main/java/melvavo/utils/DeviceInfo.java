/*
 * Immutable holder of ten strings about a device and the local network interface associated with
 * it. The constructor stores the values exactly as given, with no validation, so nulls pass
 * through, and each getter returns its field unchanged.
 */
package melvavo.utils;

public class DeviceInfo {

	private final String ip;
	private final String title;
	private final String hostName;
	private final String serialNumber;
	private final String webUrl;
	private final String firmwareVersion;
	private final String deviceType;
	private final String interfaceName;
	private final String interfaceDisplayName;
	private final String interfaceType;

	/**
	 * The parameters follow the field order; because all ten are Strings, the compiler cannot
	 * catch swapped arguments.
	 */
	public DeviceInfo(String ip,
			String title,
			String hostName,
			String serialNumber,
			String webUrl,
			String firmwareVersion,
			String deviceType,
			String interfaceName,
			String interfaceDisplayName,
			String interfaceType) {

		this.ip = ip;
		this.title = title;
		this.hostName = hostName;
		this.serialNumber = serialNumber;
		this.webUrl = webUrl;
		this.firmwareVersion = firmwareVersion;
		this.deviceType = deviceType;
		this.interfaceName = interfaceName;
		this.interfaceDisplayName = interfaceDisplayName;
		this.interfaceType = interfaceType;
	}

	public String getIp() {
		return ip;
	}

	public String getTitle() {
		return title;
	}

	public String getHostName() {
		return hostName;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public String getInterfaceDisplayName() {
		return interfaceDisplayName;
	}

	public String getInterfaceType() {
		return interfaceType;
	}
}
