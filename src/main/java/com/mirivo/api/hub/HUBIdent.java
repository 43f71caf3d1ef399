package com.mirivo.api.hub;

/**
 * The HUBIdent class is used to hold basic information for an HUB device.
 */
public class HUBIdent {
	private String mName;
	private String mVersion;
	private String mModel;

	/**
	 * Instances are created only by parse.
	 */
	private HUBIdent() {
	}
	
	/**
	 * Returns the name of the device.
	 * @return The name of the device.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Returns the version of the device.
	 * @return The version of the device.
	 */
	public String getVersion() {
		return mVersion;
	}

	/**
	 * Returns the model of the device.
	 * @return The model of the device.
	 */
	public String getModel() {
		return mModel;
	}
	
	/**
	 * Returns the parsed identification information.
	 * @param input The data, received from the HUB.
	 */
	public static HUBIdent parse(byte[] input) {
		if (input == null)
			throw new IllegalArgumentException("The parameter 'input' can not be null");
		
		// The reply is name, version and model separated by semicolons, decoded with the platform
		// default charset. Fields the reply lacks stay null; e.g. "A;1" leaves model null.
		String[] array = new String(input).split(";");
		
		HUBIdent ident = new HUBIdent();
		if (array.length > 0)
			ident.mName = array[0];
		
		if (array.length > 1)
			ident.mVersion = array[1];
		
		if (array.length > 2)
			ident.mModel = array[2];
		
		return ident;
	}

	@Override
	public String toString() {		
		return new StringBuilder()
			.append("HUBIdent [Name=").append(mName)
			.append(",Version=").append(mVersion)
			.append(",Model=").append(mModel).append("]")
			.toString();
	}
}
