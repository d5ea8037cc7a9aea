/*
 * Holds one cipher's numeric id, key length in bits, capability bits and strength value, and maps
 * such ids to algorithm names.
 */
package com.ralrizo.archive.zip;

class CipherSpec {
	protected int  strength;
	protected int  capabilities;
	protected int  keyBits;
	protected short id;

	/**
	 * Several ids share a name (three give AES, two give DESede), and any id not listed returns
	 * null, so callers must check the result.
	 */
	public static String algorithmName( short id ) {
		String algName = null;
		switch ( id ) {
			case 26113:
				algName = "DES";
				break;
			case 26126:
			case 26127:
			case 26128:
				algName = "AES";
				break;
			case 26114:
				algName = "RC2";
				break;
			case 26115:
			case 26121:
				algName = "DESede";
				break;
			case 26625:
				algName = "RC4";
				break;
		}
		return algName;
	}
	
	public CipherSpec( short id, int keyBits, int capabilities,
			int strength ) {
		this.id = id;
		this.keyBits = keyBits;
		this.capabilities = capabilities;
		this.strength = strength;
	}
		
	public short getId() { return id; }
	public int getKeyBits() { return keyBits; }
	public int getCapabilities() { return capabilities; }
	public int getStrength() { return strength; }
}
