/*
 * Parses a '|'-separated byte record from the device into up to five fields in fixed order: serial
 * number, manufacturer, name, model and version. The model string is then cut into two-character
 * codes, and the has* queries test for those codes case-insensitively. Missing trailing fields
 * stay null, and fields past the fifth are ignored.
 */
package com.mirivo.api.linea;

import java.util.ArrayList;
import java.util.List;

public class LineaProInformation {

	private String mSerialNumber;

	private String mManufacturer;

	private String mName;

	private String mModel;

	private String mVersion;

	private List<String> mModelNodes = new ArrayList<String>();

	/**
	 * Bytes are decoded with the platform default charset. For example, "A|B" adds "A" at the pipe
	 * at index 1 and sets item to 2, then adds "B" at the last byte.
	 */
	LineaProInformation(byte[] info) {

		int item = 0;

		List<String> list = new ArrayList<String>();
		for (int i = 0; i < info.length; i++) {
			if (info[i] == '|') {
				list.add(new String(info, item, i - item));
				item = i + 1;
			} else {
				// The final segment is added only when the last byte is not '|'. So "A|" yields
				// just "A", an empty array yields no fields, and "A||B" yields an empty middle
				// field.
				if (i + 1 == info.length) {
					list.add(new String(info, item, i - item + 1));
					break;
				}
			}
		}

		System.out.println("Split: " + new String(info));
		for (String string : list) {
			System.out.println("Split line: " + string);
		}

		int count = list.size();
		if (count > 0) {
			mSerialNumber = list.get(0);
			if (count > 1) {
				mManufacturer = list.get(1);
				if (count > 2) {
					mName = list.get(2);
					if (count > 3) {
						mModel = list.get(3);
						if (count > 4) {
							mVersion = list.get(4);
						}
					}
				}
			}
		}

		if (mModel != null) {
			// The model string is a sequence of two-character feature codes
			for (int i = 0; i < (mModel.length() & ~1); i += 2) {
				mModelNodes.add(mModel.substring(i, i + 2));
			}
		}
	}

	public String getSerialNumber() {
		return mSerialNumber;
	}

	public String getManifaturer() {
		return mManufacturer;
	}

	public String getName() {
		return mName;
	}

	public String getModel() {
		return mModel;
	}

	public String getVersion() {
		return mVersion;
	}

	public boolean hasOpticodeEngine() {
		return containsNode("1B") || containsNode("2B") || containsNode("XB");
	}

	public boolean hasNewlandEngine() {
		return containsNode("NB");
	}

	public boolean hasBarcodeEngine() {
		return hasNewlandEngine() || hasOpticodeEngine();
	}

	public boolean hasEncryptedMagneticHead() {
		// Both codes must be present; either one alone is not enough.
		return containsNode("CM") && containsNode("AM");
	}

	public boolean hasStandardMagneticHead() {
		return containsNode("PM");
	}

	public boolean hasMagneticHead() {
		return hasStandardMagneticHead() || hasEncryptedMagneticHead();
	}

	private boolean containsNode(String node) {
		for (String value : mModelNodes) {
			if (value.compareToIgnoreCase(node) == 0) {
				return true;
			}
		}
		return false;
	}

	public boolean hasExternalSpeaker() {
		// True for any name other than exactly "LineaS", including a null name.
		return !"LineaS".equals(mName);
	}
}
